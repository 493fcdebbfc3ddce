/*
 * Passes each outgoing object downstream unchanged and flushes at once, so no write waits for a
 * later one.
 */
package com.cybebex.fetion.core;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public class FetionMsgEncoder extends ProtocolEncoderAdapter {

	public static void main(String[] args) {
	}

	@Override
	public void encode(IoSession session, Object message,
			ProtocolEncoderOutput out) {
		out.write(message);
		out.flush();
	}

}
