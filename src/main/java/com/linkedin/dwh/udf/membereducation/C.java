package com.linkedin.dwh.udf.membereducation;

import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * Education context: Visibilty policy 
 * 			- vis - E,A, D or F: Public, connections, AdditionalPublic and Provider. 
 *        - eID  - Profile edu list slot 
 * 		  - ct   - Profile edu list slot creation time (Time when the profile first enters the slot) 
 *        - lmt  - Profile edu record last modified
 */
public class C {

	/**
	 * Only eID is mapped to an XML attribute of the c element. ct, vis and lmt keep XStream's
	 * default mapping as child elements of the same name.
	 */
	@XStreamAsAttribute
	private String eID; 

	private String ct;
	private String vis;
	private String lmt;

	public String geteID() {
		return eID;
	}
	public void seteID(String eID) {
		this.eID = eID;
	}
	public String getCt() {
		return ct;
	}
	public void setCt(String ct) {
		this.ct = ct;
	}		
	public String getVis() {
		return vis;
	}
	public void setVis(String vis) {
		this.vis = vis;
	}
	public String getLmt() {
		return lmt;
	}
	public void setLmt(String lmt) {
		this.lmt = lmt;
	}

}
