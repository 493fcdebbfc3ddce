package com.cybebex.msg;

import org.smslib.IOutboundMessageNotification;
import org.smslib.OutboundMessage;

public class SmsEIS$OutboundNotification implements IOutboundMessageNotification {
    public SmsEIS$OutboundNotification(SmsEIS eis) {
		this.eis = eis;
	}

	/**
	 * Only prints the gateway id and the message's own string form; no other action follows.
	 */
	public void process(String gatewayId, OutboundMessage msg) {
        System.out.println("Outbound handler called from Gateway: " + gatewayId);
        System.out.println(msg);
    }

	final SmsEIS eis;
}
