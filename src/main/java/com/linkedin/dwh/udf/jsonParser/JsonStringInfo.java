/*
 * Holds the state of one parser call: the parsed root object, its type tag and an
 * insertion-ordered result map. The map goes from each full key path to its value, or to a list of
 * values when the path matches more than once.
 */
package com.linkedin.dwh.udf.jsonParser;

import java.util.LinkedHashMap;

public class JsonStringInfo
{
  private LinkedHashMap<String, Object> result = null;
  private String                        type   = null;
  private Object                        jsonObject = null;

  public JsonStringInfo()
  {
    this.result = new LinkedHashMap<String, Object>();
    this.type = null;
    this.jsonObject = null;
  }

  public Object getJsonObject()
  {
    return jsonObject;
  }

  public LinkedHashMap<String, Object> getResult()
  {
    return result;
  }

  public String getType()
  {
    return type;
  }

  public void setJsonObject(Object jsonObject)
  {
    this.jsonObject = jsonObject;
  }

  public void setResult(LinkedHashMap<String, Object> result)
  {
    this.result = result;
  }

  public void setType(String type)
  {
    this.type = type;
  }

}
