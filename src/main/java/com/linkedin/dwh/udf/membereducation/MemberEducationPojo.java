/*
 * Root of a parsed edu element: the xmlns attribute plus the c and les children. XStream fills the
 * fields directly, and an absent child leaves its field null.
 */
package com.linkedin.dwh.udf.membereducation;

import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * Profile Education POJO
 *  
 */
public class MemberEducationPojo {
	
	@XStreamAsAttribute
	private String xmlns; 
	
	private C c;
	
	private LES les;
	
	public String getXmlns() {
		return xmlns;
	}
	public void setXmlns(String xmlns) {
		this.xmlns = xmlns;
	}
	public C getC() {
		return c;
	}
	public void setC(C c) {
		this.c = c;
	}
	public LES getLes() {
		return les;
	}
	public void setLes(LES les) {
		this.les = les;
	}

}
