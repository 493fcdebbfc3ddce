/*
 * Pulls the method code out of a CSeq header.
 */
package com.cybebex.fetion.sip;

public class SipHelper {

	public static String GetCSeqMethod(SipHeadField cseq) {
		String cseqStr = cseq.toString();
		if (!cseqStr.startsWith(SipHeadFieldName.cseq)) {
			try {
				throw new Exception("can't get CSeqMethod from :" + cseq.value);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// "Q:1 M" splits on spaces into ["Q:1", "M"] and "M" is returned; a value without a space
		// gives "". A name other than "Q" only prints a trace before parsing.
		String[] parts = cseqStr.split(" ");
		if (parts.length > 1) {
			// 方法名位于最后一段
			return parts[parts.length - 1];
		} else {
			return "";
		}
	}
}
