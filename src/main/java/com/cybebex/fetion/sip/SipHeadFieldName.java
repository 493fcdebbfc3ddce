/*
 * Header name codes, also the keys of SipKey.headerNames. SipMessage.AddFielder reflects over
 * every public field here and looks up the SipMessage field with the same Java name, so adding or
 * renaming a constant needs a matching public SipHeadField field there.
 */
package com.cybebex.fetion.sip;

public class SipHeadFieldName {
	public static final String authorization = "A";
	public static final String callId = "I";
	public static final String message = "M";

	public static final String encoding = "E";
	public static final String contentLength = "L";
	public static final String contentType = "C";
	public static final String cseq = "Q";
	public static final String date = "D";
	public static final String endpoint = "EP";
	public static final String event = "N";
	public static final String extension = "X";
	public static final String from = "F";
	public static final String extraInfo = "XI";
	public static final String retryAfter = "RB";
	public static final String retryTime = "RT";
	public static final String requestId = "RQ";
	public static final String remarks = "RM";
	public static final String sourceTag = "SO";
	public static final String key = "K";
	public static final String to = "T";
	public static final String userKey = "UK";
	public static final String warning = "W";
}
