package com.cybebex.msg;

import static org.junit.Assert.assertEquals;

import com.cybebex.auto.GolobleConstant;
import com.cybebex.auto.TestWebApp;

import java.io.File;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.smslib.InboundMessage;
import org.smslib.Message;
import org.smslib.Service;

/**
 * Jobs 20 and 21: the GSM modem (smslib stand-in) sends the queued SMS for MsgTask, and an SMS it
 * receives reaches InboundNotification.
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
	public void receivedSmsIsPushedAndStored() throws Exception {
		TestWebApp app = new TestWebApp();
		try {
			new InboundNotification(new Service()).process("modem.com1", Message.MessageTypes.INBOUND,
					new InboundMessage("modem.com1", 3, PHONE, "收到，谢谢", new Date()));
		} finally {
			app.server.stop();
		}
		// stored only once the push to FlexSmsMsg went through
		assertEquals("收到，谢谢", SmsRows.value("select MsgText from MsgHaveReceive where PhoneNum = ?", PHONE));
	}
}
