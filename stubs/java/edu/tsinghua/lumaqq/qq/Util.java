/*
 * Stand-in for LumaQQ's Util (the QQ client library): the one helper the project calls.
 */
package edu.tsinghua.lumaqq.qq;

import java.nio.charset.Charset;

public class Util {

	/** QQ text travels as GBK, the charset QQLoginMgr decodes received messages with. */
	static final Charset CHARSET = Charset.forName("GBK");

	public static byte[] getBytes(String text) {
		return text.getBytes(CHARSET);
	}
}
