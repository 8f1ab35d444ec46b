/*
 * Stand-in for the Base64 codec of an ad-sales library that can't be had here. It hands on to
 * commons-codec, which reads both the standard and the URL-safe alphabet.
 */
package org.adsales;

import org.apache.commons.codec.binary.Base64;

public class Base64Codec {

  public byte[] decode(String text) {
    return Base64.decodeBase64(text);
  }
}
