/*
 * Stand-in for SMSLib's Message (the GSM modem library): the text of an SMS and the encoding the
 * modem carries it in.
 */
package org.smslib;

import java.nio.charset.Charset;
import java.util.Date;

public abstract class Message {

	/** The kinds of message a gateway hands to the inbound notification. */
	public enum MessageTypes {
		INBOUND, STATUSREPORT
	}

	/** 7-bit carries the plain GSM alphabet only; UCS2 (UTF-16) carries Chinese text. */
	public enum MessageEncodings {
		ENC7BIT, ENCUCS2
	}

	private final String text;
	MessageEncodings encoding = MessageEncodings.ENC7BIT;
	String gatewayId;
	Date date;

	Message(String gatewayId, String text, Date date) {
		this.gatewayId = gatewayId;
		this.text = text;
		this.date = date;
	}

	public String getText() {
		return text;
	}

	public void setEncoding(MessageEncodings encoding) {
		this.encoding = encoding;
	}

	/** What the modem puts on the air: the text for 7-bit, the UTF-16 bytes in hex for UCS2. */
	String payload() {
		if (encoding != MessageEncodings.ENCUCS2) {
			return text;
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : text.getBytes(Charset.forName("UTF-16BE"))) {
			hex.append(String.format("%02X", b & 0xff));
		}
		return hex.toString();
	}

	String describe() {
		return "gateway " + gatewayId + ", " + date + ": " + text;
	}
}
