/*
 * Holds one text message and moves it into and out of MINA IoBuffers through FetionUtil; msg reads
 * "0" until setMsg replaces it.
 */
package com.cybebex.fetion.core;

import com.cybebex.fetion.CommUtil.FetionUtil;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

import org.apache.mina.core.buffer.IoBuffer;

public class FetionMessage implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/*
	 * 消息模型，比较简单 [MsgLength][Msg]
	 */
	public String msg = "0";

	public FetionMessage(){
		
	}
	
	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	/**
	 * Counts UTF-8 bytes, not characters, so the message "你好" gives 6.
	 */
	public int getMsgLength() throws UnsupportedEncodingException {
		return msg.getBytes("UTF8").length;
	}

	public void encoder(IoBuffer buffer) {

		buffer.put(FetionUtil.strToIoBuf(msg));
	}

	public String decoder(IoBuffer buffer) {
		return FetionUtil.ioBufToStr(buffer);
	}
	
	public static void main(String[] args) {
	}
}
