/*
 * Holds one section's type, id, edit details, version numbers and its list of Module objects as
 * plain fields behind getters and setters. No setter checks or copies its argument, so each getter
 * returns exactly what was last set.
 */
package com.linkedin.dwh.udf.json;

import java.util.List;

/**
 * One section of a company page, filled by Jackson through its setters.
 */
public class Section
{
  private String sectionType;
  private long id;
  /**
   * The edit date and the editor id are kept as raw strings, never parsed here.
   */
  private String lastEditedDate;
  private String lastEditorId;
  private String name;
  private String target;
  /**
   * Ids and versions are primitive longs, so a value that is never set reads as 0 rather than
   * null.
   */
  private long idOfPreviousVersion;
  private long pageVersion;
  /**
   * getModules returns this same list, so a caller that changes it changes the section.
   */
  private List<Module> modules;

  public String getSectionType()
  {
    return sectionType;
  }

  public long getId()
  {
    return id;
  }

  public String getLastEditedDate()
  {
    return lastEditedDate;
  }

  public String getLastEditorId()
  {
    return lastEditorId;
  }

  public String getName()
  {
    return name;
  }

  public String getTarget()
  {
    return target;
  }

  public long getIdOfPreviousVersion()
  {
    return idOfPreviousVersion;
  }

  public long getPageVersion()
  {
    return pageVersion;
  }

  public List<Module> getModules()
  {
    return modules;
  }

  public void setSectionType(String sectionType)
  {
    this.sectionType = sectionType;
  }

  public void setId(long id)
  {
    this.id = id;
  }

  public void setLastEditedDate(String lastEditedDate)
  {
    this.lastEditedDate = lastEditedDate;
  }

  public void setLastEditorId(String lastEditorId)
  {
    this.lastEditorId = lastEditorId;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public void setTarget(String target)
  {
    this.target = target;
  }

  public void setIdOfPreviousVersion(long idOfPreviousVersion)
  {
    this.idOfPreviousVersion = idOfPreviousVersion;
  }

  public void setPageVersion(long pageVersion)
  {
    this.pageVersion = pageVersion;
  }

  public void setModules(List<Module> modules)
  {
    this.modules = modules;
  }

}
