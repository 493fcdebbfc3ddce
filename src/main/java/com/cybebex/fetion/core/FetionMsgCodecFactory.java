/*
 * Gives MINA the same pass-through decoder and encoder for every session. Both are created once
 * per factory, so all sessions using it share the two instances, which keep no per-session data.
 */
package com.cybebex.fetion.core;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

public class FetionMsgCodecFactory implements ProtocolCodecFactory {
	
	FetionMsgDecoder decoder = new FetionMsgDecoder();
	FetionMsgEncoder encoder = new FetionMsgEncoder();
	
	@Override
	public ProtocolDecoder getDecoder(IoSession session) {
		return decoder;
	}

	@Override
	public ProtocolEncoder getEncoder(IoSession session) {
		return encoder;
	}
	
}
