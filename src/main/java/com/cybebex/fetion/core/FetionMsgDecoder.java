/*
 * Passes each incoming IoBuffer on untouched, so the handler receives every buffer MINA reads as
 * one message, with no framing or joining across reads.
 */
package com.cybebex.fetion.core;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.AttributeKey;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderAdapter;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public class FetionMsgDecoder extends ProtocolDecoderAdapter {
	private final AttributeKey bufferKey = new AttributeKey(
			getClass(), "buffer");

	@Override
	public void decode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) {
		out.write(in);		
	}
}
