/*
 * Bean that the mapper fills from one module object in the JSON, with one String per field; exec
 * reads its five getters into a module tuple in the order title, bizModuleType, bizModuleName,
 * bizModuleSize, url.
 */
package com.linkedin.dwh.udf.json;

public class Module
{
  private String title;
  private String bizModuleType;
  private String bizModuleName;
  private String bizModuleSize;
  private String url;

  public String getTitle()
  {
    return title;
  }

  public String getBizModuleType()
  {
    return bizModuleType;
  }

  public String getBizModuleName()
  {
    return bizModuleName;
  }

  public String getBizModuleSize()
  {
    return bizModuleSize;
  }

  public String getUrl()
  {
    return url;
  }

  public void setTitle(String title)
  {
    this.title = title;
  }

  public void setBizModuleType(String bizModuleType)
  {
    this.bizModuleType = bizModuleType;
  }

  public void setBizModuleName(String bizModuleName)
  {
    this.bizModuleName = bizModuleName;
  }

  public void setBizModuleSize(String bizModuleSize)
  {
    this.bizModuleSize = bizModuleSize;
  }

  public void setUrl(String url)
  {
    this.url = url;
  }

}
