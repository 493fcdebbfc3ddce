/*
 * Stand-in for SMSLib's IOutboundMessageNotification (the GSM modem
 * library): told of an SMS the modem sent.
 */
package org.smslib;

public interface IOutboundMessageNotification {
	void process(String gatewayId, OutboundMessage msg);
}
