/*
 * Stand-in for SMSLib's InboundMessage (the GSM modem library): an SMS the modem received and
 * keeps in its SIM memory at memIndex until it is deleted.
 */
package org.smslib;

import java.util.Date;

public class InboundMessage extends Message {

	private final String originator;
	final int memIndex;

	public InboundMessage(String gatewayId, int memIndex, String originator, String text, Date date) {
		super(gatewayId, text, date);
		this.memIndex = memIndex;
		this.originator = originator;
	}

	public String getOriginator() {
		return originator;
	}

	public String toString() {
		return "InboundMessage from " + originator + " at memory index " + memIndex + ", " + describe();
	}
}
