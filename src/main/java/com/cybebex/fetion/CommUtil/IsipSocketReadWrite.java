/*
 * Declares hooks for reading a response from, and writing to, an NIO SocketChannel.
 */
package com.cybebex.fetion.CommUtil;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public interface IsipSocketReadWrite {
    /**
     * 描述：服务器端Socket读响应时调用
     */
	ByteBuffer read(SocketChannel sc);
	/**
	 * 描述：服务器端Socket写时调用
	 */
	int write(SocketChannel sc);
}
