/*
 * Stand-in for SMSLib's SerialModemGateway (the GSM modem library): a GSM modem on a serial
 * port. No port is opened; the gateway prints what it would send to the modem, and the SMS the
 * modem receives are read from a plain text file named as the port (COM1 in the working folder).
 */
package org.smslib.modem;

import java.io.File;

import org.smslib.AGateway;

public class SerialModemGateway extends AGateway {

	public SerialModemGateway(String id, String comPort, int baudRate, String manufacturer, String model) {
		super(id, manufacturer + " " + model + " on " + comPort + ", " + baudRate + " baud");
		portFile = new File(comPort);
	}

	public void setSimPin(String simPin) {
		this.simPin = simPin;
	}
}
