/*
 * Stand-in for SMSLib's IGatewayStatusNotification (the GSM modem
 * library): told of a gateway's change of status.
 */
package org.smslib;

public interface IGatewayStatusNotification {
	void process(String gatewayId, AGateway.GatewayStatuses oldStatus, AGateway.GatewayStatuses newStatus);
}
