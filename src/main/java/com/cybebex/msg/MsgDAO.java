/*
 * Keeps chat messages cached for offline users and drives a queue of outgoing SMS. Cached messages
 * in MsgPerBookCache are handled through XMLDAO, using SQL strings whose quoted values pass
 * through escape. The SMS tables and msgConfig use the Hibernate session from
 * HibernateUtil.currentSession(), and each of those methods runs its own begin/commit and rolls
 * back on failure. An SMS is queued by addMsg and listed by readMsg. A sender then moves it out
 * with delHaveSendMsg or delErrorSendMsg, and checks and lowers the quota in msgConfig through
 * getMsgConfig and decMaxMsgCount.
 */
package com.cybebex.msg;

import com.cybebex.auto.ContextListener;
import com.cybebex.core.XMLDAO;
import com.cybebex.db.HibernateUtil;
import com.cybebex.flexExt.EisFlexMsg;
import com.cybebex.red5.meeting.Application;
import com.cybebex.util.OSHardWare;

import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.hibernate.Hibernate;
import org.hibernate.SQLQuery;
import org.hibernate.Session;

public class MsgDAO {
	public MsgDAO(){
		super();
	}
	
	//转义单引号,避免拼接SQL时被注入.
	private static String escape(String value) {
		// Doubling each single quote keeps the value inside its SQL string literal, so O'Neil
		// becomes O''Neil; null comes back as null, which string concatenation then writes as the
		// text null between the quotes.
		return value == null ? null : value.replace("'", "''");
	}
	
	public List getVideoOnLineUser() {
		// Returns the list object held in Application.participants itself; no copy is made here.
		List list = Application.participants;
		return list;
	}
	
	//插入sql,并执行.
	public String insertMsgPerBookCache(String messageId, String srcUserID, String dstUserID,String body) {
		// Only these four columns are written; the status string from XMLDAO.executeSQL is
		// returned unchanged.
		String sql = "insert into MsgPerBookCache (messageId,srcUserID,dstUserID,body) values"
				+ " ('" + escape(messageId) + "','" + escape(srcUserID) + "','"+ escape(dstUserID) + "','" + escape(body) + "'); ";
		XMLDAO dao = new XMLDAO();
		String result = dao.executeSQL(sql);
		return result;
	}
	
	//根据当前登录用户ID,查询所有发给自己的缓存消息的发送人ID.
	public List selectAllCacheSrcUserID(String dstUserID) {
		// distinct gives one row per sender however many cached messages that sender has; key
		// names the column quryGetMapList copies into each map.
		String sql = "select distinct srcUserID from  MsgPerBookCache where dstUserID ='" + escape(dstUserID) + "'  ";
		XMLDAO dao = new XMLDAO();
		String key = "srcUserID";
		List list = dao.quryGetMapList(sql, key);
		return list;
	}
	
	//根据消息的接收人ID和发送人ID,读取缓存的消息.
	public List selectMsgPerBookCache(String dstUserID, String srcUserID) {
		// The LIKE '%...%' makes srcUserID a substring match, so "12" also matches senders "112"
		// and "123", and an empty srcUserID matches every sender of this recipient; rows come back
		// oldest machineDate first.
		String sql = "select * from  MsgPerBookCache where dstUserID ='" + escape(dstUserID)
				+ "' and srcUserID like '%" + escape(srcUserID) + "%' order by machineDate ";
		XMLDAO dao = new XMLDAO();
		String key = "messageId,srcUserID,srcUserName,dstUserID,dstUserName,body,machineDate";
		List list = dao.quryGetMapList(sql, key);
		return list;
	}
	
	//读取消息配置信息.
	public static List getMsgConfig() {
		String sql = "select * from  msgConfig ";
		XMLDAO dao = new XMLDAO();
		// Each map holds these three columns; SMSHttp.loadMsgLimit reads only the first row.
		String key = "msgcfID,isMaxMsg,maxMsgCount";
		List list = dao.quryGetMapList(sql, key);
		return list;
	}
	
	//发送消息成功时,统计数量减1.
	public static String decMaxMsgCount() {
		// The maxMsgCount>0 condition keeps the count from going below zero, and it applies to
		// every row of msgConfig.
		String sql = "update msgConfig set maxMsgCount = maxMsgCount-1 where maxMsgCount>0;" ;
		XMLDAO dao = new XMLDAO();
		String result = dao.executeSQL(sql);
		return result;
	}

	//删除已在缓存的消息.
	public String deleteMsgPerBookCacheBydstUserID(String dstUserID, String srcUserID) {
		// Uses the same substring match as selectMsgPerBookCache, so after a read it removes the
		// rows that read returned, plus any matching rows added since.
		String sql = "delete from MsgPerBookCache where dstUserID ='" + escape(dstUserID)
				+ "' and srcUserID like '%" + escape(srcUserID) + "%'; ";
		XMLDAO dao = new XMLDAO();
		String result = dao.executeSQL(sql);
		return result;
	}
	
	//删除已在缓存的消息.
	public String deleteMsgPerBookCache(String messageId) {
		// Exact match on messageId, so only that one cached message is removed.
		String sql = "delete from MsgPerBookCache where messageId ='" + escape(messageId) + "'; ";
		XMLDAO dao = new XMLDAO();
		String result = dao.executeSQL(sql);
		return result;
	}
	
	
	public List getOnLineUserID() {
		// Returns the list held in EisFlexMsg.loggedInUsers; no copy is made here.
		List list = EisFlexMsg.loggedInUsers;
		return list;
	}
	
	//添加一条需要发送的短信
	public static Boolean addMsg(String PhoneNum, String MsgText) {//MsgWillSend
		Session session = null;
		try{
			// A new random UUID is the MsgID, so every call queues a separate row, even for the
			// same phone and text.
			String MsgId = java.util.UUID.randomUUID().toString();
			String sql = "insert into MsgWillSend (MsgID," +
							"PhoneNum," +
							"MsgText)" +
							" values " + 
							"('" + MsgId + "'," +
							"'" + escape(PhoneNum) + "'," +
							"'" + escape(MsgText) + "')  ";
			session = HibernateUtil.currentSession();
			session.getTransaction().begin();
			session.createSQLQuery(sql).executeUpdate();
			session.getTransaction().commit();
			return true;
		}catch(Exception e){
			try {
				// The nested try keeps a failing rollback, including a null session when
				// currentSession itself threw, from stopping the original error being printed and
				// logged below.
				session.getTransaction().rollback();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
			Logger logger = Logger.getLogger("eisLogger");
			// Logs the cause's message when there is a cause, otherwise the exception's own
			// message.
			logger.error(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
			System.out.println("添加短信失败！");
		}
		return false;
	}
	
	private static String getFirstPhone(){
		Session session = null;
		String PhoneNum = "";
		try{
			String sql = "select MPhone from MsgPerBook";
			session = HibernateUtil.currentSession();
			session.getTransaction().begin();
			SQLQuery query = session.createSQLQuery(sql);
			query.addScalar("MPhone",Hibernate.STRING);
			query.setMaxResults(1);
			// setMaxResults(1) leaves at most one row, so uniqueResult gives the first MPhone or
			// null for an empty table; the empty string set above is returned only when the query
			// fails.
			PhoneNum = (String)query.uniqueResult();
			session.getTransaction().commit();
			return PhoneNum;
		}catch(Exception e){
			try {
				session.getTransaction().rollback();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
			Logger logger = Logger.getLogger("eisLogger");
			logger.error(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
			System.out.println("读取短信失败！");
		}
		return PhoneNum;
	}
	
	public static List readMsg(){
		Session session = null;
		OSHardWare os = new OSHardWare();
		ContextListener cl = new ContextListener();
		try{
			String LocalMan = "";
			// addScalar fixes each row as an Object[] of three Strings in this order: MsgID,
			// PhoneNum, MsgText. SMSHttp.run reads them by position.
			String sql = "select MsgID,PhoneNum,MsgText from MsgWillSend";
			session = HibernateUtil.currentSession();
			session.getTransaction().begin();
			SQLQuery query = session.createSQLQuery(sql);
			query.addScalar("MsgID",Hibernate.STRING);
			query.addScalar("PhoneNum",Hibernate.STRING);
			query.addScalar("MsgText",Hibernate.STRING);
			List list = query.list();
			session.getTransaction().commit();
			return list;
		}catch(Exception e){
			try {
				session.getTransaction().rollback();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
			Logger logger = Logger.getLogger("eisLogger");
			logger.error(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
			System.out.println("读取短信失败！");
		}
		// A failed read returns null, not an empty list.
		return null;
	}
	
	public static void delHaveSendMsg(String msgid){
		// select * copies the row as is, so MsgHaveSend needs the same columns in the same order
		// as MsgWillSend; the insert and delete go as one string to a single executeUpdate in one
		// transaction.
		String sql = "insert into MsgHaveSend select * from MsgWillSend where ";
		sql += " MsgID = '" + escape(msgid) + "';  ";
		sql += "delete from  MsgWillSend where MsgID = '" + escape(msgid) + "'; ";
		// For Oracle the two statements are wrapped in begin ... end; so they are sent as one
		// PL/SQL block.
		if (HibernateUtil.dialect.contains("Oracle")) {
			sql = "begin " + sql + " end;";
		}
		Session session = null;
		try{			
			session = HibernateUtil.currentSession();
			session.getTransaction().begin();
			session.createSQLQuery(sql).executeUpdate();
			session.getTransaction().commit();
		}catch(Exception e){
			try {
				session.getTransaction().rollback();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
			Logger logger = Logger.getLogger("eisLogger");
			logger.error(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
			System.out.println("删除短信失败！");
		}
	}
	
	public static void delErrorSendMsg(String msgid,String senderror){
		String sql = "";
		//插入出错数据表
		sql = "insert into MsgErrorSend (msgid,phonenum,msgtext,senddate,sendRet) select msgid,phonenum,msgtext,senddate,'" 
				+ escape(senderror) + "' from MsgWillSend where ";
		sql += " MsgID = '" + escape(msgid) + "';  ";
		sql += "delete from  MsgWillSend where MsgID = '" + escape(msgid) + "'; ";
		if (HibernateUtil.dialect.contains("Oracle")) {
			sql = "begin " + sql + " end;";
		}
		Session session = null;
		try{			
			session = HibernateUtil.currentSession();
			session.getTransaction().begin();
			session.createSQLQuery(sql).executeUpdate();
			session.getTransaction().commit();
		}catch(Exception e){
			try {
				session.getTransaction().rollback();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
			Logger logger = Logger.getLogger("eisLogger");
			logger.error(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
			System.out.println("删除短信失败！");
		}
	}
	
	/**
	 * Same as addMsg but writes to MsgHaveReceive, and on failure logs only the exception's own
	 * message.
	 */
	public static Boolean InsertReceiveMsg(String PhoneNum, String MsgText) {
		String MsgId = java.util.UUID.randomUUID().toString();
		String sql = "insert into MsgHaveReceive (MsgID," +
						"PhoneNum," +
						"MsgText)" +
						" values " + 
						"('" + MsgId + "'," +
						"'" + escape(PhoneNum) + "'," +
						"'" + escape(MsgText) + "')  ";
		Session session = null;
		try{
			session = HibernateUtil.currentSession();
			session.getTransaction().begin();
			session.createSQLQuery(sql).executeUpdate();
			session.getTransaction().commit();
			return true;
		}catch(Exception e){
			try {
				session.getTransaction().rollback();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
			Logger logger = Logger.getLogger("eisLogger");
			logger.error(e.getMessage());
			System.out.println("添加短信失败！");
		}
		return false;
	}
	
	public static void main(String args[]){
		
	}
}
