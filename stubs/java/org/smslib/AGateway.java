/*
 * Stand-in for SMSLib's AGateway (the GSM modem library): a gateway the service sends and
 * receives through, with its directions and status. There is no device behind it: it prints the
 * AT commands it would send to the modem.
 */
package org.smslib;

public abstract class AGateway {

	public enum GatewayStatuses {
		STOPPED, STARTING, STARTED
	}

	final String gatewayId;
	private final String device;
	private boolean inbound;
	private boolean outbound;
	protected String simPin;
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
