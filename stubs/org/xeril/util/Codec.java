/*
 * Stand-in for the Codec type of a URL-encryption library that can't be had here. It holds only
 * what the project calls: the exception thrown for text that can't be decoded.
 */
package org.xeril.util;

public interface Codec {

  class CannotDecodeException extends Exception {
    public CannotDecodeException(String message) {
      super(message);
    }
  }
}
