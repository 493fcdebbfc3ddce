/*
 * Stand-in for SMSLib's OutboundMessage (the GSM modem library): an SMS to send to one number.
 */
package org.smslib;

public class OutboundMessage extends Message {

	final String recipient;

	public OutboundMessage(String recipient, String text) {
		super(null, text, null);
		this.recipient = recipient;
	}

	public String toString() {
		return "OutboundMessage to " + recipient + " in " + encoding + ", " + describe();
	}
}
