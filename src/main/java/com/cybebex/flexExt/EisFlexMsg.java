/*
 * Message adapter for a BlazeDS destination that keeps a shared list of the subtopics clients
 * subscribe with, read as user IDs, while delivering messages as its ActionScript parent does;
 * manage() records subscribe and unsubscribe commands and then hands every command on to the
 * parent.
 */
package com.cybebex.flexExt;

import flex.messaging.messages.AsyncMessage;
import flex.messaging.messages.CommandMessage;
import flex.messaging.services.messaging.adapters.ActionScriptAdapter;

import java.util.Collections;
import java.util.List;
import java.util.ArrayList;

/**
 * EisFlexMsg消息目的地的适配器：记录以用户ID为子主题订阅的在线用户，消息照常送达订阅者。
 */
public class EisFlexMsg extends ActionScriptAdapter {

	/**
	 * Static, so it is shared by every instance in the JVM, and wrapped for synchronized access; a
	 * user who subscribes twice is listed twice until unsubscribed twice, since remove() drops one
	 * entry.
	 */
	public static List loggedInUsers = Collections.synchronizedList(new ArrayList());

	/**
	 * Returning true makes BlazeDS pass subscription commands to manage().
	 */
	public boolean handlesSubscriptions() {
		return true;
	}

	public Object manage(CommandMessage commandMessage) {
		// A subscription without a subtopic header leaves the list unchanged.
		Object userID = commandMessage.getHeader(AsyncMessage.SUBTOPIC_HEADER_NAME);
		if (userID != null) {
			if (commandMessage.getOperation() == CommandMessage.SUBSCRIBE_OPERATION) {
				loggedInUsers.add(userID);
			} else if (commandMessage.getOperation() == CommandMessage.UNSUBSCRIBE_OPERATION) {
				loggedInUsers.remove(userID);
			}
		}
		return super.manage(commandMessage);
	}
}
