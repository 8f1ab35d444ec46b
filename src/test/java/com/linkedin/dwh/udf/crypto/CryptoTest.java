/*
 * Encrypts sample text the way LiptDecrypt is expected to reverse it, then checks the decrypted
 * output in its three call forms and its rejection of a non-int position.
 */
package com.linkedin.dwh.udf.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.linkedin.LocalPig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class CryptoTest {

  /**
   * The AES key is the first 16 bytes of the SHA-256 digest of the key text.
   * Cipher.getInstance("AES") uses the provider's default mode and padding, and the result is
   * URL-safe Base64.
   */
  private static String encrypt(String keyText, String plain) throws Exception {
    byte[] key = MessageDigest.getInstance("SHA-256").digest(keyText.getBytes(StandardCharsets.UTF_8));
    Cipher cipher = Cipher.getInstance("AES");
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key, 16), "AES"));
    return Base64.getUrlEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
  }

  @Test
  public void liptDecryptSwapsDelimiterOrPicksPositions() throws Exception {
    // The rows use two different key texts plus one string that was never encrypted. In the
    // expected output, q swaps ";" for ",", which prints like separate fields. r joins positions 2
    // and 0 with "|", so "x;y" gives just "x" and "a;b;" gives "|a". The unencrypted row is null
    // in every column.
    String input = LocalPig.file(encrypt("REPLACE_WITH_BASE64_AES_KEY_1", "a;b;c"),
        encrypt("REPLACE_WITH_BASE64_AES_KEY_2", "x;y"), encrypt("REPLACE_WITH_BASE64_AES_KEY_1", "a;b;"),
        "bm90LWVuY3J5cHRlZA");
    assertEquals("[(a;b;c,a,b,c,c|a), (x;y,x,y,x), (a;b;,a,b,,|a), (,,)]", LocalPig.dump("B",
        "DEFINE D com.linkedin.dwh.udf.crypto.LiptDecrypt();",
        "A = LOAD '" + input + "' AS (c:chararray);",
        "B = FOREACH A GENERATE D(c) AS p, D(c, ',') AS q, D(c, '|', 2, 0) AS r;").toString());
  }

  @Test
  public void liptDecryptRejectsNonIntPositions() throws Exception {
    try {
      // A long where an int position is expected must raise IOException.
      new LiptDecrypt().exec(LocalPig.tuple("x", ",", 1L));
      fail();
    } catch (IOException e) {
      // expected
    }
  }
}
