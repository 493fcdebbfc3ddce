/*
 * Stand-in for SMSLib's IInboundMessageNotification (the GSM modem
 * library): told of an SMS or status report the modem received.
 */
package org.smslib;

public interface IInboundMessageNotification {
	void process(String gatewayId, Message.MessageTypes msgType, InboundMessage msg);
}
