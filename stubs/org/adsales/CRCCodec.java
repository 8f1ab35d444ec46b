/*
 * Stand-in for the CRC codec of an ad-sales library that can't be had here. Encoded text is the
 * payload followed by eight hex digits of a checksum (CRC32 unless another is given) over the
 * secret and the payload; decode checks it and returns the payload.
 */
package org.adsales;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class CRCCodec {
  private final byte[] secret;
  private final Checksum checksum;

  public CRCCodec(String secret, Checksum checksum) {
    this.secret = secret.getBytes(StandardCharsets.UTF_8);
    this.checksum = checksum == null ? new CRC32() : checksum;
  }

  public byte[] decode(String text) {
    if (text == null || text.length() < 8) {
      throw new IllegalArgumentException("too short to carry a checksum: " + text);
    }
    byte[] payload = text.substring(0, text.length() - 8).getBytes(StandardCharsets.UTF_8);
    checksum.reset();
    checksum.update(secret, 0, secret.length);
    checksum.update(payload, 0, payload.length);
    if (!String.format("%08x", checksum.getValue()).equalsIgnoreCase(text.substring(text.length() - 8))) {
      throw new IllegalArgumentException("checksum does not match: " + text);
    }
    return payload;
  }
}
