/*
 * Stand-in for SMSLib's AGateway (the GSM modem library): a gateway the service sends and
 * receives through, with its directions and status. There is no device behind it: it prints the
 * AT commands it would send to the modem, and what reaches the modem comes from its port file.
 */
package org.smslib;

import java.io.File;
import java.util.Date;

public abstract class AGateway {

	public enum GatewayStatuses {
		STOPPED, STARTING, STARTED
	}

	final String gatewayId;
	private final String device;
	private boolean inbound;
	private boolean outbound;
	protected String simPin;
	/** Stands for the SIM memory of received SMS: one PHONE TEXT a line (see Service). */
	protected File portFile;
	private int memIndex;
	GatewayStatuses status = GatewayStatuses.STOPPED;

	protected AGateway(String gatewayId, String device) {
		this.gatewayId = gatewayId;
		this.device = gatewayId + " (" + device + ")";
	}

	public void setInbound(boolean inbound) {
		this.inbound = inbound;
	}

	public void setOutbound(boolean outbound) {
		this.outbound = outbound;
	}

	boolean canSend() {
		return outbound && status == GatewayStatuses.STARTED;
	}

	boolean canReceive() {
		return inbound && status == GatewayStatuses.STARTED;
	}

	void start() {
		modem(simPin == null ? "AT" : "AT+CPIN=\"" + simPin + "\"");
	}

	/** A line of the port file as the SMS it stands for, at a memory index of its own. */
	InboundMessage receive(String line) {
		String[] phoneText = line.split(" ", 2);
		return new InboundMessage(gatewayId, ++memIndex, phoneText[0], phoneText.length > 1 ? phoneText[1] : "", new Date());
	}

	void send(OutboundMessage msg) {
		modem("AT+CMGS=\"" + msg.recipient + "\" " + msg.payload() + "  (" + msg.getText() + ")");
	}

	void delete(InboundMessage msg) {
		modem("AT+CMGD=" + msg.memIndex);
	}

	private void modem(String command) {
		System.out.println(device + " <- " + command);
	}
}
