/*
 * Method codes of one to three letters; SipKey.methodNames registers every one except emptyMethod,
 * the only empty code.
 */
package com.cybebex.fetion.sip;

// sip消息方法名称
public class SipMethodName {
	public static final String ackMethod = "A";
	public static final String bnMethod = "BN";
	public static final String bMethod = "B";
	public static final String cMethod = "C";
	public static final String inMethod = "IN";
	public static final String iMethod = "I";
	public static final String mMethod = "M";
	public static final String negMethod = "NEG";
	public static final String nMethod = "N";
	public static final String oMethod = "O";
	public static final String refMethod = "REF";
	public static final String rMethod = "R";
	public static final String sMethod = "S";
	public static final String subMethod = "SUB";
	public static final String emptyMethod = "";
}
