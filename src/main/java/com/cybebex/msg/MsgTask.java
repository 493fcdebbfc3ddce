/*
 * TimerTask that, on each run, loads every queued row of MsgWillSend and passes its phone and text
 * to SmsEIS.sendMsg. It moves the row to MsgHaveSend when sendMsg returns true and to MsgErrorSend
 * otherwise. Each read and move commits in its own Hibernate transaction and catches its own
 * errors, so a failed move neither undoes earlier rows nor stops the loop. The running flag makes
 * a run that starts while another is still active only print a notice.
 */
package com.cybebex.msg;

import com.cybebex.auto.ContextListener;
import com.cybebex.db.HibernateUtil;
import com.cybebex.util.OSHardWare;

import java.util.Iterator;
import java.util.List;
import java.util.TimerTask;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;
import org.hibernate.Hibernate;
import org.hibernate.SQLQuery;
import org.hibernate.Session;

public class MsgTask extends TimerTask {
	/**
	 * Set at the start of run and cleared after the catch, so it is reset even when processing
	 * throws.
	 */
	private boolean running = false;
	private ServletContext servletContext = null;
	private SmsEIS sender = null;
	/**
	 * Holds the rows read by the latest run; each run replaces it.
	 */
	public List sendList;
	public MsgTask(ServletContext context, SmsEIS sender) {
		servletContext = context;
		this.sender = sender;
	}

	public void run() {
		if (!running) {
			running = true;
			System.out.println("开始执行短信发送定时器");
			try{
				sendList = loadWillSendMsgs();
				// Each element is Object[] {MsgID, PhoneNum, MsgText} in addScalar order; if
				// loadWillSendMsgs returned null, iterator() throws and the catch ends this run
				// with no rows handled.
				for (Iterator it = sendList.iterator(); it.hasNext();) {
					Object[] aa = (Object[]) it.next();
					// If sendMsg throws instead of returning false, the loop stops; rows already
					// moved stay moved and the rest remain queued for the next run.
					if(sender.sendMsg(aa[1].toString(), aa[2].toString())){
						moveToHaveSend(aa[0].toString());
					}else{
						moveToErrorSend(aa[0].toString());
					}
				}
			}catch(Exception e){
				e.printStackTrace();
				Logger logger = Logger.getLogger("eisLogger");
				logger.error(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
				System.out.println("发送短信失败！");
			}
			running = false;
			System.out.println("短信发送定时器执行结束");
		}else{
			System.out.println("上一次短信发送定时器执行还未结束");
		}
	}
	
	/**
	 * Returns the first MPhone in MsgPerBook, null when the table is empty, or the empty string
	 * when the query fails.
	 */
	private String getFirstPhone(){
		Session session = null;
		String PhoneNum = "";
		try{
			String sql = "select MPhone from MsgPerBook";
			session = HibernateUtil.currentSession();
			session.getTransaction().begin();
			SQLQuery query = session.createSQLQuery(sql);
			query.addScalar("MPhone",Hibernate.STRING);
			query.setMaxResults(1);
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
	
	/**
	 * Same query and row layout as MsgDAO.readMsg; returns null when the read fails.
	 */
	private List loadWillSendMsgs(){
		Session session = null;
		OSHardWare os = new OSHardWare();
		ContextListener cl = new ContextListener();
		try{
			String LocalMan = "";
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
		return null;
	}
	
	private void moveToHaveSend(String msgid){
		// select * copies the whole row, so MsgHaveSend must match MsgWillSend column for column;
		// insert and delete commit together in one executeUpdate.
		String sql = "insert into MsgHaveSend select * from MsgWillSend where ";
		sql += " MsgID = '" + msgid + "';  ";
		sql += "delete from  MsgWillSend where MsgID = '" + msgid + "'; ";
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
	
	private void moveToErrorSend(String msgid){
		// Copies the whole row with select *, so this insert needs MsgErrorSend to have
		// MsgWillSend's column layout; Oracle again gets a begin ... end; block.
		String sql = "insert into MsgErrorSend select * from MsgWillSend where ";
		sql += " MsgID = '" + msgid + "';  ";
		sql += "delete from  MsgWillSend where MsgID = '" + msgid + "'; ";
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
	
	public static void main(String args[]){
		
	}
}
