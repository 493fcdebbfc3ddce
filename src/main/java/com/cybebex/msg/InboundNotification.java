/*
 * Receives SMS notifications from an SMSLib gateway, logs them, and pushes "来自<sender>: <text>" to
 * the Flex destination FlexSmsMsg on subtopic receiveMsg through the message broker. It then
 * stores the message with MsgDAO.InsertReceiveMsg and removes it from the gateway through the
 * Service given to the constructor.
 */
package com.cybebex.msg;

import flex.messaging.MessageBroker;
import flex.messaging.messages.AsyncMessage;
import flex.messaging.util.UUIDUtils;

import org.apache.log4j.Logger;
import org.smslib.IInboundMessageNotification;
import org.smslib.InboundMessage;
import org.smslib.Message;
import org.smslib.Service;

public class InboundNotification implements IInboundMessageNotification{
	/**
	 * Used only to delete handled messages from the gateway.
	 */
	private Service service;
	
	public InboundNotification(Service service) {
		this.service = service;
	}
	
	public void process(String gatewayId, Message.MessageTypes msgType,
			InboundMessage msg) {
		if (msgType == Message.MessageTypes.INBOUND){
			System.out.println(">>> New Inbound message detected from Gateway: " + gatewayId);
		}
		else if (msgType == Message.MessageTypes.STATUSREPORT){
			System.out.println(">>> New Inbound Status Report message detected from Gateway: " + gatewayId);
		}
		
		System.out.println(msg);
		
		// Inbound messages, status reports and any other type all reach this block, so each is
		// pushed and stored alike.
		try{
			//获取从那发来的短信
			String from = msg.getOriginator();
			//获取短信内容
			String sms = msg.getText();
			MessageBroker mb = MessageBroker.getMessageBroker(null);
			AsyncMessage amsg = new AsyncMessage();
			amsg.setDestination("FlexSmsMsg");
			amsg.setHeader("DSSubtopic", "receiveMsg");
			// Fresh client and message IDs are generated for every push, so each forwarded SMS is
			// a distinct message.
			amsg.setClientId(UUIDUtils.createUUID());
			amsg.setMessageId(UUIDUtils.createUUID());
			amsg.setTimestamp(System.currentTimeMillis());
			amsg.setBody("来自" + from + ": " +sms);
			//发送消息给目的地接收接口
			mb.routeMessageToService(amsg, null);
		
			// Deletion comes last, so if routing throws or storing fails, the message stays on the
			// gateway.
			if (MsgDAO.InsertReceiveMsg(from, sms)) {
				service.deleteMessage(msg);
			}
		}catch(Exception e){
			System.out.println("Sorry!!! 接收短信并删除发送错误..." );
			e.printStackTrace();
			Logger.getLogger("eisLogger").error( e.getMessage());
		}
		
		
	}
}
