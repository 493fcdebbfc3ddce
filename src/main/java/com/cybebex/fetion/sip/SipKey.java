/*
 * Two static lookup tables keyed by code, each value "": methodNames holds the fourteen
 * SipMethodName codes other than emptyMethod, and headerNames holds all twenty-two
 * SipHeadFieldName codes.
 */
package com.cybebex.fetion.sip;

import java.util.HashMap;
import java.util.Map;

public class SipKey {

	/**
	 * Public raw HashMaps filled once when the class loads. Five codes, "A", "I", "M", "C" and
	 * "N", are keys in both maps, so a code alone cannot tell a method from a header; choose the
	 * map first.
	 */
	public static Map methodNames = new HashMap();
	public static Map headerNames = new HashMap();

    static
    {
        // A constant added to SipMethodName or SipHeadFieldName does not reach these maps by
        // itself; each one needs its own put line here.
        methodNames.put(SipMethodName.ackMethod, "");
        methodNames.put(SipMethodName.bnMethod, "");
        methodNames.put(SipMethodName.bMethod, "");
        methodNames.put(SipMethodName.cMethod, "");
        methodNames.put(SipMethodName.inMethod, "");
        methodNames.put(SipMethodName.iMethod, "");
        methodNames.put(SipMethodName.mMethod, "");
        methodNames.put(SipMethodName.negMethod, "");
        methodNames.put(SipMethodName.nMethod, "");
        methodNames.put(SipMethodName.oMethod, "");
        methodNames.put(SipMethodName.refMethod, "");
        methodNames.put(SipMethodName.rMethod, "");
        methodNames.put(SipMethodName.sMethod, "");
        methodNames.put(SipMethodName.subMethod, "");

        headerNames.put(SipHeadFieldName.authorization , "");
        headerNames.put(SipHeadFieldName.callId, "");
        headerNames.put(SipHeadFieldName.message, "");
        headerNames.put(SipHeadFieldName.encoding, "");
        headerNames.put(SipHeadFieldName.contentLength, "");
        headerNames.put(SipHeadFieldName.contentType, "");
        headerNames.put(SipHeadFieldName.cseq, "");
        headerNames.put(SipHeadFieldName.date, "");
        headerNames.put(SipHeadFieldName.endpoint, "");
        headerNames.put(SipHeadFieldName.event, "");
        headerNames.put(SipHeadFieldName.extension, "");
        headerNames.put(SipHeadFieldName.from, "");
        headerNames.put(SipHeadFieldName.extraInfo, "");
        headerNames.put(SipHeadFieldName.retryAfter, "");
        headerNames.put(SipHeadFieldName.retryTime, "");
        headerNames.put(SipHeadFieldName.requestId, "");
        headerNames.put(SipHeadFieldName.remarks, "");
        headerNames.put(SipHeadFieldName.sourceTag, "");
        headerNames.put(SipHeadFieldName.key, "");
        headerNames.put(SipHeadFieldName.to, "");
        headerNames.put(SipHeadFieldName.userKey, "");
        headerNames.put(SipHeadFieldName.warning, "");
    }


}
