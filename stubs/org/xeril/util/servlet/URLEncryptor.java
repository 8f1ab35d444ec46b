/*
 * Stand-in for the URLEncryptor of a URL-encryption library that can't be had here. It decrypts
 * URL-safe Base64 text with AES, trying each configured key in turn. Each AES-128 key is the first
 * 16 bytes of the SHA-256 of its key text.
 */
package org.xeril.util.servlet;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.xeril.util.Codec;

public class URLEncryptor {

  public static class Base64KeySpec {
    private final String key;
    private final String algorithm;

    public Base64KeySpec(String key, String algorithm) {
      this.key = key;
      this.algorithm = algorithm;
    }
  }

  public static class Config {
    private String encryptedDataParam;
    private List<Base64KeySpec> keys = new ArrayList<Base64KeySpec>();

    public void setEncryptedDataParam(String encryptedDataParam) {
      this.encryptedDataParam = encryptedDataParam;
    }

    public void setKeys(List<Base64KeySpec> keys) {
      this.keys = keys;
    }
  }

  private final List<SecretKeySpec> keys = new ArrayList<SecretKeySpec>();

  public URLEncryptor(Config config) throws Codec.CannotDecodeException {
    try {
      for (Base64KeySpec spec : config.keys) {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(spec.key.getBytes(StandardCharsets.UTF_8));
        keys.add(new SecretKeySpec(Arrays.copyOf(digest, 16), spec.algorithm));
      }
    } catch (GeneralSecurityException e) {
      throw new Codec.CannotDecodeException(e.getMessage());
    }
  }

  public String decrypt(String cipherText) throws Codec.CannotDecodeException {
    byte[] data = Base64.decodeBase64(cipherText);
    for (SecretKeySpec key : keys) {
      try {
        Cipher cipher = Cipher.getInstance(key.getAlgorithm());
        cipher.init(Cipher.DECRYPT_MODE, key);
        return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
      } catch (GeneralSecurityException e) {
        // not this key: try the next one
      }
    }
    throw new Codec.CannotDecodeException("no key decrypts " + cipherText);
  }
}
