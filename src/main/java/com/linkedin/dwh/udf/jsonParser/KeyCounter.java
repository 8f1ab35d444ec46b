/*
 * Splits a key path on "::" and tracks which part is being matched: partCount indexes keyParts,
 * and currentPart holds that part trimmed. Callers call moveToNextKeyPart once before the first
 * match, and again after each increment of partCount.
 */
package com.linkedin.dwh.udf.jsonParser;

public class KeyCounter
{
  private String[] keyParts;
  private String   currentPart;
  private String   mainKey;
  private int      partCount;
  private int      keyPartsLength;

  public KeyCounter(String mainKey)
  {
    this.mainKey = mainKey;
    this.partCount = 0;
    this.keyParts = mainKey.split("::");
    this.keyPartsLength = keyParts.length;
    this.currentPart = null;
  }

  public int getKeyPartsLength()
  {
    return keyPartsLength;
  }

  public void setKeyPartsLength(int keyPartsLength)
  {
    this.keyPartsLength = keyPartsLength;
  }

  public int getPartCount()
  {
    return partCount;
  }

  public void setPartCount(int partCount)
  {
    this.partCount = partCount;
  }

  public String getCurrentPart()
  {
    return currentPart;
  }

  public String[] getKeyParts()
  {
    return keyParts;
  }

  public String getMainKey()
  {
    return mainKey;
  }

  public void setCurrentPart(String currentPart)
  {
    this.currentPart = currentPart;
  }

  public void setKeyParts(String[] keyParts)
  {
    this.keyParts = keyParts;
  }

  public void setMainKey(String mainKey)
  {
    this.mainKey = mainKey;
  }

  public void moveToNextKeyPart()
  {
    // Once partCount is past the last part, currentPart keeps its old value. For example, "a::b"
    // keeps "b" when partCount is 2.
    if (this.partCount <= this.keyPartsLength - 1)
    {
      this.currentPart = this.keyParts[this.partCount].trim();
    }
  }

  public boolean checkEndOfKey()
  {
    // True once every part has been consumed. For "a::b" this is true when partCount is 2.
    if (this.partCount >= this.keyPartsLength)
    {
      return true;
    }
    return false;
  }
}
