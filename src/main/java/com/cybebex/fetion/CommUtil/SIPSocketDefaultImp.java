/*
 * Implements IsipSocketReadWrite with stubs that ignore the channel passed in and perform no I/O.
 */
package com.cybebex.fetion.CommUtil;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 *描述：read返回null，write返回0
 */
public class SIPSocketDefaultImp implements IsipSocketReadWrite {

	@Override
	public ByteBuffer read(SocketChannel sc) {
		
		return null;
	}

	@Override
	public int write(SocketChannel sc) {
		return 0;
	}

}
