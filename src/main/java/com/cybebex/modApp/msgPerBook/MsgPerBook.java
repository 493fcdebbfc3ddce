/*
 * Reads every row of the MsgPerBook table with a native SQL query inside a Hibernate transaction
 * and returns the rows as a list of maps keyed by column alias. The transaction is committed after
 * the list is read. On any failure it is rolled back, the error is logged, and null is returned
 * instead of a list.
 */
package com.cybebex.modApp.msgPerBook;

import com.cybebex.db.HibernateUtil;

import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Hibernate;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.transform.Transformers;

public class MsgPerBook {

	public MsgPerBook(){

	}
	
	public List qryMsgPerBook(){
		Session session = null;
		String sql = "";	
		// The constant 'false' column gives each row a selected entry before any table data. The
		// query has no WHERE clause, so all rows are returned.
		sql = "select 'false' as selected, " +
                "perName,sex,mPhone, " +
                "leiBie,hYCode,inHYDate,fPhone," +
                "workDW,workBM,workZW,faxCode,eMail,remark,regDate,perID " ;
		sql += "from MsgPerBook  " ;
		
		List list=null;
		try {						
			session = HibernateUtil.currentSession();
			session.getTransaction().begin();
			SQLQuery q = session.createSQLQuery(sql);
			// Each declared scalar fixes a column's type as string and names its map key; once
			// scalars are declared, a column missing from this list is left out of the maps.
			q.addScalar("selected", Hibernate.STRING);
			q.addScalar("perName", Hibernate.STRING);
			q.addScalar("sex", Hibernate.STRING);
			q.addScalar("mPhone", Hibernate.STRING);
			q.addScalar("leiBie", Hibernate.STRING);
			q.addScalar("hYCode", Hibernate.STRING);
			q.addScalar("inHYDate", Hibernate.STRING);
			q.addScalar("fPhone", Hibernate.STRING);
			q.addScalar("workDW", Hibernate.STRING);
			q.addScalar("workBM", Hibernate.STRING);
			q.addScalar("workZW", Hibernate.STRING);
			q.addScalar("faxCode", Hibernate.STRING);
			q.addScalar("eMail", Hibernate.STRING);
			q.addScalar("remark", Hibernate.STRING);
			q.addScalar("regDate", Hibernate.STRING);
			q.addScalar("perID", Hibernate.STRING);
			q.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);  //转换为map类型
			list = q.list();
			session.getTransaction().commit();
			
			return list;
		} catch (Exception e) {
			// The rollback has its own guard so that a failure there, or a null session when
			// currentSession itself threw, does not hide the original error.
			try {
				session.getTransaction().rollback();
			} catch (Exception ee) {
				ee.printStackTrace();
			}
			e.printStackTrace();
			Logger eisLogger = Logger.getLogger("eisLogger");
			eisLogger.error(e.getMessage());
			System.out.println("查询通讯录失败！");
			// Callers must check for null, which signals a failure, unlike an empty list, which
			// means the table has no rows.
			return null;
		}		
		
	}
	
	public static void main(String[] args) {
		
	}
	

}
