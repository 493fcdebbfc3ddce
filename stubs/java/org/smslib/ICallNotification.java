/*
 * Stand-in for SMSLib's ICallNotification (the GSM modem
 * library): told of a call the modem detected.
 */
package org.smslib;

public interface ICallNotification {
	void process(String gatewayId, String callerId);
}
