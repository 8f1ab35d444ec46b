/*
 * Holds a page's section type, company id and list of Section objects as plain fields behind
 * getters and setters, with no checks; companyId reads 0 and sections stays null when nothing sets
 * them.
 */
package com.linkedin.dwh.udf.json;

import java.util.List;

/**
 * One company page record, filled by Jackson through its setters.
 */
public class Data
{
  private String sectionType;
  private long companyId;
  private List<Section> sections;

  public String getSectionType()
  {
    return sectionType;
  }

  public long getCompanyId()
  {
    return companyId;
  }

  public List<Section> getSections()
  {
    return sections;
  }

  public void setSectionType(String sectionType)
  {
    this.sectionType = sectionType;
  }

  public void setCompanyId(long companyId)
  {
    this.companyId = companyId;
  }

  public void setSections(List<Section> sections)
  {
    this.sections = sections;
  }

}
