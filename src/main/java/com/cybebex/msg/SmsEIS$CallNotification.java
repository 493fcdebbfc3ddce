package com.cybebex.msg;

import org.smslib.ICallNotification;

public class SmsEIS$CallNotification implements ICallNotification {
    public SmsEIS$CallNotification(SmsEIS eis) {
		this.eis = eis;
	}

	/**
	 * Only prints the caller; the call itself is left alone.
	 */
	public void process(String gatewayId, String callerId) {
        System.out.println(">>> New call detected from Gateway: " + gatewayId + " : " + callerId);
    }

	final SmsEIS eis;
}
