package com.cybebex.msg;

import org.smslib.AGateway.GatewayStatuses;
import org.smslib.IGatewayStatusNotification;

public class SmsEIS$GatewayStatusNotification implements IGatewayStatusNotification {
    public SmsEIS$GatewayStatusNotification(SmsEIS eis) {
		this.eis = eis;
	}

	/**
	 * Only prints the old and new status; nothing reconnects or reacts to the change.
	 */
	public void process(String gatewayId, GatewayStatuses oldStatus, GatewayStatuses newStatus) {
        System.out.println(">>> Gateway Status change for " + gatewayId + ", OLD: " + oldStatus + " -> NEW: " + newStatus);
    }

	final SmsEIS eis;
}
