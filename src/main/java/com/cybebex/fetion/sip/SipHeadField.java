/*
 * One header as a name and a value; toString joins them with a bare colon, so ("Q", "1 M") prints
 * "Q:1 M".
 */
package com.cybebex.fetion.sip;

public class SipHeadField {

	public String name = "";
	public String value = "";

	public SipHeadField() {

	}

	public SipHeadField(String n, String v) {
		name = n;
		value = v;
	}

	public SipHeadField(String n) {
		this(n, "");
	}

	@Override
	public String toString() {
		return name + ":" + value;
	}

}
