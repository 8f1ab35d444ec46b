package com.linkedin.dwh.udf.crypto;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pig.EvalFunc;
import org.apache.pig.data.DataType;
import org.apache.pig.data.Tuple;
import org.apache.pig.impl.logicalLayer.schema.Schema;
import org.xeril.util.Codec;
import org.xeril.util.servlet.URLEncryptor;

public class LiptDecrypt extends EvalFunc<String> {

  public boolean ignoreError = true;

  private static URLEncryptor decryptor = null;

  /**
   * The decryptor is built on first use and then shared by every instance in the JVM through the
   * static field, so later calls reuse the same keys and configuration.
   */
  private static final URLEncryptor getDecryptor() throws Codec.CannotDecodeException {
    if (decryptor == null) {
      List<URLEncryptor.Base64KeySpec> keySpecs = new ArrayList<URLEncryptor.Base64KeySpec>();
      keySpecs.add(new URLEncryptor.Base64KeySpec("REPLACE_WITH_BASE64_AES_KEY_1", "AES"));
      keySpecs.add(new URLEncryptor.Base64KeySpec("REPLACE_WITH_BASE64_AES_KEY_2", "AES"));
      URLEncryptor.Config config = new URLEncryptor.Config();
      config.setEncryptedDataParam("_ed");
      config.setKeys(keySpecs);
      decryptor = new URLEncryptor(config);
    }
    return decryptor;
  }

  @Override
  public String exec(Tuple input) throws IOException {
    if (input == null || input.size() == 0)
      return null;

    String cipherText = (String) input.get(0);
    if (cipherText == null || cipherText.length() == 0)
      return null;

    String delimiter = ";";

    // A second argument replaces ";" as the output delimiter; without it the output keeps ";".
    if(input.size() >= 2) {
      delimiter = (String) input.get(1);
    }

    //get list of postions from pig script
    List<Integer> positionList = new ArrayList<Integer>();

    // Arguments from the third on are zero-based field positions and must already be Pig ints,
    // because a long or a string fails the cast and aborts the row.
    if(input.size() >= 3) {
      //get list of desired column postions from script, if there are any
      for(int i = 2; i < input.size(); i++){
        try {
          positionList.add((Integer) input.get(i));
        }
        catch (Exception e) {
          e.printStackTrace();
          throw new IOException("please pass in integer values for the column desired in LiptDecrypt");
        }
      }
    }


    String plainText = null;
    try {
      // Ciphertext that cannot be decoded yields null for this row instead of failing the job.
      plainText = getDecryptor().decrypt(cipherText);
    } catch (Codec.CannotDecodeException e) {
      e.printStackTrace();
      return null;
    }

    if (plainText == null || plainText.length() == 0)
      return null;

    // With no positions every ";" is swapped, e.g. "a;b;c" with "," gives "a,b,c".
    if (positionList.size() == 0) {
      //no desired columns, split by Lipt; and replace with given delimiter
      plainText = plainText.replace(";", delimiter);
    } else {
      //there are desired columns, split by lipt; and extract desired columns
      String[] split = plainText.split(";", -1);
      StringBuilder sb = new StringBuilder();
      String separator = "";

      // Positions keep the caller's order and may repeat, e.g. "a;b;c" with positions 2,0 and "|"
      // gives "c|a". Empty fields count, so "a;b;" with positions 2,0 gives "|a".
      for(int i : positionList){
        if(i < split.length){
          sb.append(separator).append(split[i]);
          separator = delimiter;
        } else {
          System.err.println("Warning: you have passed in position " + i + ", which is longer than the total string");
        }
      }
      plainText = sb.toString();
    }
    return plainText;
  }

  @Override
  public Schema outputSchema(Schema input) {

    return new Schema(new Schema.FieldSchema("decrypted", DataType.CHARARRAY));
  }
}
