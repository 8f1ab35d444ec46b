package com.linkedin.dwh.udf.membereducation;

import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * LocalizedEducation is data of an education history item that may be localized.
 *        - sn  - School Name
 *        - fos - Field of Study
 *        - act - Activities
 *        - note- Notes
 *        - deg - Degree 
 *        - loc - Locale
 *        - locv- Locale Version 
 *        - lmt - Education Last Modified
 * 
 */
public class LE {

		/**
		 * Only loc is read from an attribute of the le element. Every other field maps to a child
		 * element of the same name.
		 */
		@XStreamAsAttribute
		private String loc;

		private String locv;
		/**
		 * All values, lmt included, are kept as raw text. No date or number parsing happens here.
		 */
		private String lmt;
		private String snd;
		private String sn;
		private String fos;
		private String act;
		private String note;
		private String deg;

		public String getLoc() {
			return loc;
		}
		public void setLoc(String loc) {
			this.loc = loc;
		}
		public String getLocv() {
			return locv;
		}
		public void setLocv(String locv) {
			this.locv = locv;
		}
		public String getSnd() {
			return snd;
		}
		public void setSnd(String snd) {
			this.snd = snd;
		}
		public String getSn() {
			return sn;
		}
		public void setSn(String sn) {
			this.sn = sn;
		}
		public String getFos() {
			return fos;
		}
		public void setFod(String fos) {
			this.fos = fos;
		}
		public String getAct() {
			return act;
		}
		public void setAct(String act) {
			this.act = act;
		}

		public String getNote() {
			return note;
		}
		public void setNote(String note) {
			this.note = note;
		}
		public String getDeg() {
			return deg;
		}
		public void setDeg(String deg) {
			this.deg = deg;
		}

}
