/*
 * Echoes text to standard output and, when a default MessageBroker exists, wraps it in a new
 * AsyncMessage with fresh client and message IDs and routes it to the named destination.
 */
package com.cybebex.util;

import flex.messaging.MessageBroker;
import flex.messaging.messages.AsyncMessage;
import flex.messaging.util.UUIDUtils;

/**
 * 把文本推送到BlazeDS的消息目的地；没有运行的MessageBroker时（如main方法）不推送。
 */
public class JMethodMsgToFlex {

	public static void getJMethodMsg(String destination, String text) {
		System.out.println(text);
		MessageBroker mb = MessageBroker.getMessageBroker(null);
		// Null when no broker has been started in this JVM, so the method only prints.
		if (mb == null) {
			return;
		}
		AsyncMessage amsg = new AsyncMessage();
		amsg.setDestination(destination);
		amsg.setClientId(UUIDUtils.createUUID());
		amsg.setMessageId(UUIDUtils.createUUID());
		amsg.setTimestamp(System.currentTimeMillis());
		amsg.setBody(text);
		mb.routeMessageToService(amsg, null);
	}
}
