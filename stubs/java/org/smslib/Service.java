/*
 * Stand-in for SMSLib's Service (the GSM modem library): starts its gateways and sends through
 * them. Sending succeeds only through a started outbound gateway, which prints what the modem
 * would send. While the service is started, each line added to an inbound gateway's port file
 * (PHONE TEXT) reaches the inbound notification once as a received SMS. No device delivers
 * calls, so the call notification is only kept.
 */
package org.smslib;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.smslib.AGateway.GatewayStatuses;

import standin.InboxFile;

public class Service {

	private final List<AGateway> gateways = new ArrayList<AGateway>();
	private IInboundMessageNotification inboundNotification;
	private IOutboundMessageNotification outboundNotification;
	private ICallNotification callNotification;
	private IGatewayStatusNotification gatewayStatusNotification;

	public synchronized void addGateway(AGateway gateway) {
		gateways.add(gateway);
	}

	public void setInboundNotification(IInboundMessageNotification notification) {
		inboundNotification = notification;
	}

	public void setOutboundMessageNotification(IOutboundMessageNotification notification) {
		outboundNotification = notification;
	}

	public void setCallNotification(ICallNotification notification) {
		callNotification = notification;
	}

	public void setGatewayStatusNotification(IGatewayStatusNotification notification) {
		gatewayStatusNotification = notification;
	}

	public synchronized void startService() {
		for (AGateway gateway : gateways) {
			if (gateway.status == GatewayStatuses.STOPPED) {
				setStatus(gateway, GatewayStatuses.STARTING);
				gateway.start();
				setStatus(gateway, GatewayStatuses.STARTED);
				if (gateway.canReceive()) {
					InboxFile.poll("modem " + gateway.gatewayId, gateway.portFile, gateway::canReceive, line -> {
						if (inboundNotification != null) {
							inboundNotification.process(gateway.gatewayId, Message.MessageTypes.INBOUND, gateway.receive(line));
						}
					});
				}
			}
		}
	}

	private void setStatus(AGateway gateway, GatewayStatuses status) {
		GatewayStatuses old = gateway.status;
		gateway.status = status;
		if (gatewayStatusNotification != null) {
			gatewayStatusNotification.process(gateway.gatewayId, old, status);
		}
	}

	/** Sends through the first started outbound gateway; false when there is none. */
	public synchronized boolean sendMessage(OutboundMessage msg) {
		for (AGateway gateway : gateways) {
			if (gateway.canSend()) {
				gateway.send(msg);
				msg.gatewayId = gateway.gatewayId;
				msg.date = new Date();
				if (outboundNotification != null) {
					outboundNotification.process(gateway.gatewayId, msg);
				}
				return true;
			}
		}
		return false;
	}

	/** Deletes a received SMS from the memory of the started inbound gateway that holds it. */
	public synchronized boolean deleteMessage(InboundMessage msg) {
		for (AGateway gateway : gateways) {
			if (gateway.gatewayId.equals(msg.gatewayId) && gateway.canReceive()) {
				gateway.delete(msg);
				return true;
			}
		}
		return false;
	}
}
