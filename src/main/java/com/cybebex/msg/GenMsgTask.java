/*
 * Periodically turns scheduled SMS task definitions into queued outgoing messages. Each run scans
 * five schedule kinds (daily, weekly, monthly, every N days and fixed date), each joined with its
 * member phone numbers in MsgTaskMX. For each member whose schedule matches today and whose send
 * hour has passed, a row is inserted into MsgWillSend. The message text is the task's fixed text
 * followed by the single string returned by the task's own SQL. Recurring kinds then record the
 * task in MsgTaskcurrDayCompleted so later runs that day skip it, while fixed-date members are
 * deleted from MsgTaskMX instead. Every step takes the shared current Hibernate session and runs
 * its own short transaction.
 */
package com.cybebex.msg;

import com.cybebex.db.HibernateUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.TimerTask;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.hibernate.Hibernate;
import org.hibernate.SQLQuery;
import org.hibernate.Session;

public class GenMsgTask extends TimerTask{
	/**
	 * Guards against overlapping runs: it is true while run is working, and a run that finds it
	 * already true only prints a notice and returns.
	 */
	private boolean flag = false;
	
	@Override
	public void run() {
		if(!flag){
			flag = true;
			System.out.println("开始执行任务生成定时器");
			try{
				// The five kinds run in this order, and each catches and logs its own failures, so
				// a failure in one kind does not stop the kinds after it.
				sendDailyTasks(); 		// 每天发
				sendWeeklyTasks();   	// 每周某天的某时发
				sendMonthlyTasks();  	// 每月某天的某时发
				sendIntervalTasks();  	// 每隔几天某时发
				sendFixedDateTasks();   // 对定义好的MsgFixDateTaskHZ、MsgTaskMX 表中的数据，在规定日期的某个小时后生成一条短信
			}catch(Exception e){
				e.printStackTrace();
			}
			// Reset after the try/catch, so that a failing run still lets the next timer tick do
			// its work.
			flag = false;	
			System.out.println("任务生成执行结束");
		}	else	{
			System.out.println("上一次任务生成执行还未结束");
		}

	}
	
	/**
	 * @功能     每天发
	 * 
	 */
	private void sendDailyTasks(){
		Session s = null;
		try{
			//每天发   MsgTianTaskHZ
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			// A single "now" drives both the date filters in the query and the hour check in the
			// loop, so both are judged against the same instant.
			GregorianCalendar gc = new GregorianCalendar();				
			TimeZone  zone = gc.getTimeZone();	
							
			String hql = "select a.TaskID,a.TaskName,a.TextMsg,";
			hql += "a.SQLMsg,a.SendTime,a.begdate,a.enddate,b.PhoneNum ";
			hql += "from MsgTianTaskHZ a, MsgTaskMX b ";
			// Task dates are compared as 'yyyy-MM-dd' text against today's date, so a task is
			// active from its begdate through its enddate inclusive. The completion filter matches
			// on TaskID alone, so once any member of a task is marked today, later runs that day
			// skip every member of that task.
			hql += "where a.TaskID = b.TaskID  ";
			//小于等于当前时间
			hql += "and  begdate <= '"+formatter.format(gc.getTime())+"' ";  //小于等于当前时间
			//大于当前时间
			hql += "and  enddate >= '"+formatter.format(gc.getTime())+"' ";  //大于当前时间
            //如果当天此任务已完成，则不在发送，否则把消息添加到特定表中
			hql += "and  a.TaskID not in (select TaskID from MsgTaskcurrDayCompleted where CompletedDatetime >= '"+formatter.format(gc.getTime())+"' ) ";
		
			s = HibernateUtil.currentSession();
			s.getTransaction().begin();
			//返回对Sql 表的查询结果
			SQLQuery query = s.createSQLQuery(hql);
			//获取结果集合
			query.addScalar("TaskID", Hibernate.STRING);
			query.addScalar("TaskName", Hibernate.STRING);
			query.addScalar("TextMsg", Hibernate.STRING);
			query.addScalar("SQLMsg", Hibernate.STRING);
			query.addScalar("SendTime", Hibernate.INTEGER);
			query.addScalar("begdate", Hibernate.DATE);
			query.addScalar("enddate", Hibernate.DATE);
			query.addScalar("PhoneNum", Hibernate.STRING);
			//列出List
			List mtList = query.list();
			// The read transaction is committed before the loop because each helper called below
			// begins and commits its own transaction on the same current session.
			s.getTransaction().commit();
			
			for(Object obj:mtList){
				// Row columns: 0 TaskID, 2 TextMsg, 3 SQLMsg, 4 SendTime (an hour of the day), 7
				// PhoneNum. A SendTime of 9 matches on any run from 09:00 onward, and the
				// completion mark stops the task from repeating later that day.
				Object[] mtobj = (Object[])obj;
				//发送小时已到
				if(Integer.valueOf(mtobj[4].toString()) <= gc.get(Calendar.HOUR_OF_DAY) )   
				{
					// mtobj[7]   .PhoneNum   
					if(insertWillSend(mtobj[7].toString(), mtobj[2].toString() + querySqlText(mtobj[3].toString()))){
						// mtobj[0]  .TaskID  
						markCompletedToday(mtobj[0].toString(), mtobj[7].toString());
					}
				}
			}
		}catch(Exception e){
			try{
				s.getTransaction().rollback();
			}catch(Exception e1){
				e1.printStackTrace();
			}               
			e.printStackTrace();
			Logger.getLogger("eisLogger").error(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
			System.out.println("每日任务生成失败！");
		}        
	}
	
	/**
	 * @功能     每周某天某时 
	 * 
	 * 
	 */
	private  void sendWeeklyTasks(){
		Session s = null;
		try{
			//取时间   MsgZhouTaskHZ
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			GregorianCalendar gc = new GregorianCalendar();
			//取星期 
			String hql = "select a.TaskID,a.TaskName,a.TextMsg,";
			hql += "a.SQLMsg,a.SendDate,a.SendTime,a.begdate,a.enddate,b.PhoneNum ";
			hql += "from MsgZhouTaskHZ a, MsgTaskMX b ";
			hql += "where a.TaskID = b.TaskID  ";
			hql += "and  begdate <= '"+formatter.format(gc.getTime())+"' ";  //小于等于当前时间
			hql += "and  enddate >= '"+formatter.format(gc.getTime())+"' ";  //大于当前时间
			hql += "and  a.TaskID not in (select TaskID from MsgTaskcurrDayCompleted where CompletedDatetime >= '"+formatter.format(gc.getTime())+"' ) ";
		
			s = HibernateUtil.currentSession();
			s.getTransaction().begin();
			SQLQuery query = s.createSQLQuery(hql);
			query.addScalar("TaskID", Hibernate.STRING);
			query.addScalar("TaskName", Hibernate.STRING);
			query.addScalar("TextMsg", Hibernate.STRING);
			query.addScalar("SQLMsg", Hibernate.STRING);
			query.addScalar("SendDate", Hibernate.INTEGER);
			query.addScalar("SendTime", Hibernate.INTEGER);
			query.addScalar("begdate", Hibernate.DATE);
			query.addScalar("enddate", Hibernate.DATE);
			query.addScalar("PhoneNum", Hibernate.STRING);
			List mtList = query.list();
			s.getTransaction().commit();
			
			for(Object obj:mtList){
				// SendDate (index 4) is compared with Calendar.DAY_OF_WEEK, where Sunday is 1 and
				// Saturday is 7, so a stored 2 fires on Mondays. SendTime is index 5 and PhoneNum
				// is index 8.
				Object[] mtobj = (Object[])obj;
				//如果是相同的星期几
				if(Integer.valueOf(mtobj[4].toString())==gc.get(Calendar.DAY_OF_WEEK))
				{
					System.out.println(Calendar.DAY_OF_WEEK);
					//如果发送小时已到
					if(Integer.valueOf(mtobj[5].toString())<=gc.get(Calendar.HOUR_OF_DAY))
					{
					// The task is marked complete only when the insert reports success, so a
					// failed insert leaves the task eligible on the next run.
					if(insertWillSend(mtobj[8].toString(), mtobj[2].toString() + querySqlText(mtobj[3].toString()))){
						markCompletedToday(mtobj[0].toString(), mtobj[8].toString());
					}
					}
				}
			}
		}catch(Exception e){
			try{
				s.getTransaction().rollback();
			}catch(Exception e1){
				e1.printStackTrace();
			}               
			e.printStackTrace();
			Logger.getLogger("eisLogger").error(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
			System.out.println("每周任务生成失败！");
		}        
	}
	/**
	 * @功能     每月某天某时 
	 * 
	 *
	 */
	private void sendMonthlyTasks(){
		Session s = null;
		try{
		//取时间  
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		GregorianCalendar gc = new GregorianCalendar();				
		TimeZone  zone = gc.getTimeZone();
		//取任务的日、时
		String hql = "select a.TaskID,a.TaskName,a.TextMsg,";
		hql += "a.SQLMsg,a.SendDate,a.SendTime,a.begdate,a.enddate,b.PhoneNum ";
		hql += "from MsgYueTaskHZ a, MsgTaskMX b ";
		hql += "where a.TaskID = b.TaskID  ";
		hql += "and  begdate <= '"+formatter.format(gc.getTime())+"' ";  //小于等于当前时间
		hql += "and  enddate >= '"+formatter.format(gc.getTime())+"' ";  //大于当前时间
		hql += "and  a.TaskID not in (select TaskID from MsgTaskcurrDayCompleted where CompletedDatetime >= '"+formatter.format(gc.getTime())+"' ) ";                
	
		s = HibernateUtil.currentSession();
		s.getTransaction().begin();
		SQLQuery query = s.createSQLQuery(hql);
		query.addScalar("TaskID", Hibernate.STRING);
		query.addScalar("TaskName", Hibernate.STRING);
		query.addScalar("TextMsg", Hibernate.STRING);
		query.addScalar("SQLMsg", Hibernate.STRING);
		query.addScalar("SendDate", Hibernate.INTEGER);
		query.addScalar("SendTime", Hibernate.INTEGER);
		query.addScalar("begdate", Hibernate.DATE);
		query.addScalar("enddate", Hibernate.DATE);
		query.addScalar("PhoneNum", Hibernate.STRING);
		List mtList = query.list();
		s.getTransaction().commit();
		
		for(Object obj:mtList){
			// SendDate is matched against the day of the month, so a stored 31 never matches in a
			// month with fewer days.
			Object[] mtobj = (Object[])obj;
			//判断是否是当月的同一天
			if(Integer.valueOf(mtobj[4].toString())==gc.get(Calendar.DAY_OF_MONTH))
			{
				//判断发送小时已到
				if(Integer.valueOf(mtobj[5].toString())<=gc.get(Calendar.HOUR_OF_DAY))
				{
				if(insertWillSend(mtobj[8].toString(), mtobj[2].toString() + querySqlText(mtobj[3].toString()))){
					markCompletedToday(mtobj[0].toString(), mtobj[8].toString());
					}
				}
		
			}
		}
		}catch(Exception e){
		try{
			s.getTransaction().rollback();
		}catch(Exception e1){
			e1.printStackTrace();
		}               
		e.printStackTrace();
		Logger.getLogger("eisLogger").error(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
		System.out.println("每月任务生成失败！");
	}        
}
	/**
	 * @功能     每隔几天某时发 MsgJiangeTaskHZ
	 * 
	 *		
	 */
	private  void sendIntervalTasks(){
		Session s = null;
		try{
			//取时间
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			GregorianCalendar gc = new GregorianCalendar();				
			TimeZone  zone = gc.getTimeZone();
			// Reused for every row to hold that row's begdate, from which the interval is counted.
			GregorianCalendar sgc = new GregorianCalendar();
			//取相隔天数 取小时 
			String hql = "select a.TaskID,a.TaskName,a.TextMsg,";
			hql += "a.SQLMsg,a.SendDate,a.SendTime,a.begdate,a.enddate,b.PhoneNum ";
			hql += "from MsgJiangeTaskHZ a, MsgTaskMX b ";
			hql += "where a.TaskID = b.TaskID  ";
			hql += "and  begdate <= '"+formatter.format(gc.getTime())+"' ";  //小于等于当前时间
			hql += "and  enddate >= '"+formatter.format(gc.getTime())+"' ";  //大于当前时间
			hql += "and  a.TaskID not in (select TaskID from MsgTaskcurrDayCompleted where CompletedDatetime >= '"+formatter.format(gc.getTime())+"' ) ";
		
			s = HibernateUtil.currentSession();
			s.getTransaction().begin();
			SQLQuery query = s.createSQLQuery(hql);
			query.addScalar("TaskID", Hibernate.STRING);
			query.addScalar("TaskName", Hibernate.STRING);
			query.addScalar("TextMsg", Hibernate.STRING);
			query.addScalar("SQLMsg", Hibernate.STRING);
			query.addScalar("SendDate", Hibernate.INTEGER);
			query.addScalar("SendTime", Hibernate.INTEGER);
			query.addScalar("begdate", Hibernate.DATE);
			query.addScalar("enddate", Hibernate.DATE);
			query.addScalar("PhoneNum", Hibernate.STRING);
			List mtList = query.list();
			s.getTransaction().commit();
			
			for(Object obj:mtList)
			{
				Object[] mtobj = (Object[])obj;
				//取任务开始日期
				sgc.setTime((Date)mtobj[6]);
				// Fires when the whole days elapsed since begdate are a multiple of SendDate. With
				// an interval of 3, it fires on begdate itself and then 3, 6, 9 days later. A
				// SendDate of 0 throws ArithmeticException, which the catch below handles, and the
				// remaining rows of this run are not processed.
				if(java.time.temporal.ChronoUnit.DAYS.between(sgc.toZonedDateTime().toLocalDate(), gc.toZonedDateTime().toLocalDate()) % Integer.valueOf(mtobj[4].toString())==0)
				{
					if(Integer.valueOf(mtobj[5].toString())<=gc.get(Calendar.HOUR_OF_DAY))
					{
					if(insertWillSend(mtobj[8].toString(), mtobj[2].toString() + querySqlText(mtobj[3].toString()))){
						markCompletedToday(mtobj[0].toString(), mtobj[8].toString());
					}
					}	
				}
			}
		}catch(Exception e){
			try{
				s.getTransaction().rollback();
			}catch(Exception e1){
				e1.printStackTrace();
			}               
			e.printStackTrace();
			Logger.getLogger("eisLogger").error(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
			System.out.println("间隔天任务生成失败！");
		}        
	}
	/**
	 * @功能     定时一次性任务
	 * 
	 */
	private  void sendFixedDateTasks(){
		Session s = null;
		try{
			//对定义好的MsgFixDateTaskHZ、MsgTaskMX 表中的数据，在规定日期的某个小时后生成一条短信
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			GregorianCalendar gc = new GregorianCalendar();
			String hql = "select a.TaskID,a.TaskName,a.TextMsg,";			
			hql += "a.SQLMsg,a.SendDate,a.SendTime,b.PhoneNum ";
			hql += "from MsgFixDateTaskHZ a, MsgTaskMX b ";
			hql += "where a.TaskID = b.TaskID  ";
			// Dates before today also match, so a row that was missed earlier is still sent. Each
			// member is sent once, because its MsgTaskMX row is deleted after a successful insert.
			hql += "and  a.senddate <= '"+formatter.format(gc.getTime())+"'  ";  
		
			s = HibernateUtil.currentSession();
			s.getTransaction().begin();
			SQLQuery query = s.createSQLQuery(hql);
			query.addScalar("TaskID", Hibernate.STRING);
			query.addScalar("TaskName", Hibernate.STRING);
			query.addScalar("TextMsg", Hibernate.STRING);
			query.addScalar("SQLMsg", Hibernate.STRING);
			query.addScalar("SendDate", Hibernate.DATE);
			query.addScalar("SendTime", Hibernate.INTEGER);
			query.addScalar("PhoneNum", Hibernate.STRING);
			//返回List
			List mtList = query.list();
			s.getTransaction().commit();
			
			for(Object obj:mtList){
				Object[] mtobj = (Object[])obj;		
				// Only the hour is checked, even when SendDate is in the past, so an overdue row
				// still waits until its SendTime hour on the day it is processed.
				if(Integer.valueOf(mtobj[5].toString()) <= gc.get(Calendar.HOUR_OF_DAY))
				{
					if(insertWillSend(mtobj[6].toString(), mtobj[2].toString() + querySqlText(mtobj[3].toString()))){
						//一次性，发了就删
						deleteTaskMember(mtobj[0].toString(), mtobj[6].toString());
					}
				}
			}
			
		}catch(Exception e){
			try{
				s.getTransaction().rollback();
			}catch(Exception e1){
				e1.printStackTrace();
			}    
			e.printStackTrace();
			Logger.getLogger("eisLogger").error(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
			System.out.println("定时一次性任务生成失败！");
		}        
	}
	/**
	 * @功能     添加短信
	 * 
	 * Boolean   返回  True 或 false (TRUE FLASE)
	 */
	private Boolean insertWillSend(String sendTo, String msgText){
		Session s = null;
		try{
			//创建全球唯一名称
			String msgID = UUID.randomUUID().toString();
			//插入表 MsgWillSend
			String sql = "insert into MsgWillSend (MsgID,PhoneNum,MsgText) ";
			sql += "values (?, ?, ?) ";
			
			s = HibernateUtil.currentSession();
			//开事务
			s.getTransaction().begin();
			// Positional parameters carry the phone number and text, so quotes in the message do
			// not alter the statement.
			s.createSQLQuery(sql).setString(0, msgID).setString(1, sendTo).setString(2, msgText).executeUpdate();
			//提交事务
			s.getTransaction().commit();
			return true;
		}catch(Exception e){
			try{
				s.getTransaction().rollback();
			}catch(Exception e1){
				e1.printStackTrace();
			}
			e.printStackTrace();
			Logger.getLogger("eisLogger").error(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
			System.out.println("添加短信失败！");
			// Returning false tells the callers not to mark the task complete and not to delete
			// the fixed-date member.
			return false;
		}            
	}
	/**
	 * @功能     生成SQL短信
	 * 
	 * String  短信
	 */
	private String querySqlText(String sql){
		Session s = null;
		if(sql.trim().isEmpty()){
			// A blank SQLMsg is replaced by a query that yields an empty msg column, so tasks
			// without dynamic SQL add nothing to their fixed text.
			sql = "select '' as msg";
		}
		String result = "";
		try{
			s = HibernateUtil.currentSession();
			//开事务
			s.getTransaction().begin();
			SQLQuery query = s.createSQLQuery(sql);
			// The task's SQL must return a column aliased msg. uniqueResult gives null for no row
			// and throws for more than one row.
			query.addScalar("msg", Hibernate.STRING);
			result = (String)query.uniqueResult();   //返回String 结果
			s.getTransaction().commit();
		}catch(Exception e){
			try{
				s.getTransaction().rollback();
			}catch(Exception e1){
				e1.printStackTrace();
			}
			e.printStackTrace();
			Logger.getLogger("eisLogger").error(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
			System.out.println("生成SQL短信失败！");
		} 
		//返回取出的sql 短信
		return result == null ? "" : result;		
	}
	/**
	 *@功能      添加当天完成任务到MsgTaskcurrDayCompleted 表中
	 *Boolean
	 */
	private Boolean markCompletedToday(String taskID, String phoneNum){
		Session s = null;
		try{
			// 在短信生成成功后，把生成的任务ID 、成员电话、添加到MsgTaskcurrDayCompleted 已完成任务表中
			// 作用校验，判断当天是否已发布过此任务（对于MsgTianTaskHZ\MsgZhouTaskHZ\MsgYueTaskHZ\MsgJiangeTaskHZ 有用）
			//取当前时间
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			GregorianCalendar gc = new GregorianCalendar();
			// Moving the calendar back one day yields yesterday's date. The cleanup below then
			// keeps only yesterday's and today's completion rows, which is enough for the "on or
			// after today" filter.
			gc.add(Calendar.DAY_OF_MONTH, -1);
			//昨天
			String beforeT = formatter.format(gc.getTime());
			//清除昨天之前的完成记录
			String sqlclear = "delete from  MsgTaskcurrDayCompleted where CompletedDatetime < '"+beforeT+"'; ";
			String sql = "insert into MsgTaskcurrDayCompleted (taskID,PhoneNum) ";
			sql += "values (?, ? ) ";
			// The cleanup delete and the insert are joined into one SQL string run by a single
			// executeUpdate inside one transaction, so they commit or roll back together.
			sql = sqlclear + sql;
			
			s = HibernateUtil.currentSession();
			//开事务
			s.getTransaction().begin();
			s.createSQLQuery(sql).setString(0, taskID).setString(1, phoneNum).executeUpdate();   //执行SQL 
			//提交事务
			s.getTransaction().commit();
			return true;
		}catch(Exception e){
			try{
				s.getTransaction().rollback();
			}catch(Exception e1){
				e1.printStackTrace();
			}
			e.printStackTrace();
			Logger.getLogger("eisLogger").error(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
			System.out.println("添加当天完成任务到MsgTaskcurrDayCompleted表中失败！");
			return false;
		}
	}
	
	/**
	 *@功能      删除 一次性任务中成员信息
	 * 
	 * Boolean   
	 */
	private Boolean deleteTaskMember(String taskID, String phoneNum){
		Session s = null;
		try{
			// Only this member's row is removed. The MsgFixDateTaskHZ header remains, but once it
			// has no members the join in sendFixedDateTasks returns no rows for it.
			String sql = "delete from  MsgTaskMX where taskID = ? and PhoneNum = ?  ";
			s = HibernateUtil.currentSession();
			s.getTransaction().begin();   //开事务
			s.createSQLQuery(sql).setString(0, taskID).setString(1, phoneNum).executeUpdate();
			s.getTransaction().commit();  //事务提交
			return true;
		}catch(Exception e){
			try{
				s.getTransaction().rollback();
			}catch(Exception e1){
				e1.printStackTrace();
			}
			e.printStackTrace();
			Logger.getLogger("eisLogger").error(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
			System.out.println("删除定时一次性任务完成后人员设置失败！");
			return false;
		}	
	}
	//-------------方法测试 
	public static void main(String[] args) {
		GenMsgTask  msgtask = new GenMsgTask();
		
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
		GregorianCalendar gc = new GregorianCalendar();				
		TimeZone  zone = gc.getTimeZone();
		
		gc.add(Calendar.DAY_OF_MONTH, -1);  //取昨天
		System.out.println(formatter.format(gc.getTime()));
		
		System.out.println("System Date: " + formatter.format(gc.getTime()));
		System.out.println("DAY_OF_WEEK: " + gc.get(Calendar.DAY_OF_WEEK));
		System.out.println("DAY_OF_MONTH: " + gc.get(Calendar.DAY_OF_MONTH));
		System.out.println("DAY_OF_YEAR: " + gc.get(Calendar.DAY_OF_YEAR));
		System.out.println("HOUR_OF_DAY: " + gc.get(Calendar.HOUR_OF_DAY));
		System.out.println("MINUTE: " + gc.get(Calendar.MINUTE));
		System.out.println("SECOND: " + gc.get(Calendar.SECOND));
		
		gc.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
		int r = 0;
	}

}
