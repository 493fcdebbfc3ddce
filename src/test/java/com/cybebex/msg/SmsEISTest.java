package com.cybebex.msg;

import static org.junit.Assert.assertEquals;

import com.cybebex.auto.GolobleConstant;
import com.cybebex.auto.TestWebApp;

import flex.messaging.io.amf.client.AMFConnection;
import flex.messaging.messages.AsyncMessage;
import flex.messaging.messages.CommandMessage;
import flex.messaging.messages.Message;
import flex.messaging.util.UUIDUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.smslib.InboundMessage;
import org.smslib.Service;

/**
 * The GSM modem (smslib stand-in) sends the queued SMS for MsgTask, and an SMS that
 * reaches it (a line of its port file) is stored and pushed to the Flex clients subscribed to it.
 */
public class SmsEISTest {
	private static final String PHONE = "13900190001";

	@After
	public void cleanUp() {
		for (String table : new String[] { "MsgWillSend", "MsgHaveSend", "MsgErrorSend", "MsgHaveReceive" }) {
			SmsRows.sql("delete from " + table + " where PhoneNum = ?", PHONE);
		}
	}

	@Test
	public void msgTaskSendsQueuedSmsThroughTheModem() {
		if (GolobleConstant.classesPath == null) {
			GolobleConstant.classesPath = new File("target/classes").getAbsolutePath();
		}
		MsgDAO.addMsg(PHONE, "会议通知：明天九点");
		new MsgTask(null, new SmsEIS()).run();
		assertEquals(0, SmsRows.count("MsgWillSend", PHONE));
		assertEquals(1, SmsRows.count("MsgHaveSend", PHONE));
	}

	@Test
	public void receivedSmsIsStoredAndReachesFlexSubscribers() throws Exception {
		TestWebApp app = new TestWebApp();
		AMFConnection amf = new AMFConnection();
		File port = new File("COM1"); // eis.xml's comPort: what reaches the modem
		try {
			// a Flex Consumer of FlexSmsMsg, subtopic receiveMsg, on the polling channel
			amf.connect(app.amfUrl() + "polling");
			Message ack = (Message) amf.call("null", command(CommandMessage.CLIENT_PING_OPERATION, null));
			String flexClient = (String) ack.getHeader(Message.FLEX_CLIENT_ID_HEADER);
			CommandMessage subscribe = command(CommandMessage.SUBSCRIBE_OPERATION, flexClient);
			subscribe.setDestination("FlexSmsMsg");
			subscribe.setClientId(UUIDUtils.createUUID()); // the Consumer's id; the channel's polls carry none
			subscribe.setHeader(AsyncMessage.SUBTOPIC_HEADER_NAME, "receiveMsg");
			amf.call("null", subscribe);

			new SmsEIS(); // the modem, as MsgTask gets it
			Files.write(port.toPath(), (PHONE + " 收到，谢谢\n").getBytes(StandardCharsets.UTF_8));
			for (int i = 0; i < 100 && SmsRows.count("MsgHaveReceive", PHONE) == 0; i++) {
				Thread.sleep(100);
			}
			assertEquals("收到，谢谢", SmsRows.value("select MsgText from MsgHaveReceive where PhoneNum = ?", PHONE));
			// stored only once the push went through, so the poll finds it
			List<?> polled = (List<?>) ((Message) amf.call("null", command(CommandMessage.POLL_OPERATION, flexClient))).getBody();
			assertEquals("来自" + PHONE + ": 收到，谢谢", ((Message) polled.get(0)).getBody());
		} finally {
			port.delete();
			amf.close();
			app.server.stop();
		}
	}

	@Test
	public void receivedSmsThatCannotBeStoredStaysOnTheModem() throws Exception {
		TestWebApp app = new TestWebApp(); // the MessageBroker the SMS is pushed to
		final List<InboundMessage> deleted = new ArrayList<InboundMessage>();
		Service modem = new Service() {
			@Override
			public boolean deleteMessage(InboundMessage msg) {
				deleted.add(msg);
				return true;
			}
		};
		InboundMessage sms = new InboundMessage("modem.com1", 1, PHONE, "请回电", new Date());
		try {
			SmsRows.sql("alter table MsgHaveReceive rename to MsgHaveReceiveOff"); // the insert fails
			try {
				new InboundNotification(modem).process("modem.com1", org.smslib.Message.MessageTypes.INBOUND, sms);
			} finally {
				SmsRows.sql("alter table MsgHaveReceiveOff rename to MsgHaveReceive");
			}
			assertEquals(0, deleted.size());
			// the next read stores it, then deletes it
			new InboundNotification(modem).process("modem.com1", org.smslib.Message.MessageTypes.INBOUND, sms);
			assertEquals("请回电", SmsRows.value("select MsgText from MsgHaveReceive where PhoneNum = ?", PHONE));
			assertEquals(1, deleted.size());
		} finally {
			app.server.stop();
		}
	}

	private static CommandMessage command(int operation, String flexClient) {
		CommandMessage command = new CommandMessage(operation);
		command.setMessageId(UUIDUtils.createUUID());
		command.setHeader(Message.FLEX_CLIENT_ID_HEADER, flexClient == null ? "nil" : flexClient);
		return command;
	}
}
