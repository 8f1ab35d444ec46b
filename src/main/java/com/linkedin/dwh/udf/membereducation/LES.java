package com.linkedin.dwh.udf.membereducation;

import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.util.List;

/**
 * LocalizedEducationList is a list of Localized Education History
 *   -listLe - list of localized education items
 *   -sz - list size
 *      
 *
 */
public class LES {

	/**
	 * sz is read from an attribute of les and kept as text. Nothing compares it with the number of
	 * le items.
	 */
	@XStreamAsAttribute
	private String sz;

	/**
	 * Filled through the implicit collection set up in MemberEducationParser, so le elements sit
	 * directly under les.
	 */
	private List<LE> listLe;

	public List<LE> getListLe() {
		return listLe;
	}

	public void setListLe(List<LE> listLe) {
		this.listLe = listLe;
	}

	public String getSz() {
		return sz;
	}

	public void setSz(String sz) {
		this.sz = sz;
	}
}
