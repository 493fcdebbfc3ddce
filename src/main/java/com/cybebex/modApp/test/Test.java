/*
 * Reads the hardware address and an IPv4 address of the interface named eth0, and loads all rows
 * of the SLog table. main only runs getSLog and discards its result. The address methods return an
 * empty string when eth0 is absent, and getMacAddr uses byteHEX to turn each byte into two hex
 * digits. getSLog runs a native query in a Hibernate transaction, committing on success and
 * rolling back on failure.
 */
package com.cybebex.modApp.test;

import com.cybebex.db.HibernateUtil;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Hibernate;
import org.hibernate.SQLQuery;
import org.hibernate.Session;

public class Test {

	public static void main(String[] args) {
		getSLog();
	}

	//获取mac地址的方法  
	public String getMacAddr(){ 
		String MacAddr=""; 
		try { 
			NetworkInterface NIC =NetworkInterface.getByName("eth0"); 
			if (NIC == null) { //没有eth0网卡
				return MacAddr;
			}
			//下面代码是把mac地址拼装成String 
			byte []mac=NIC.getHardwareAddress(); 
			// The digits are joined with no separator, so six bytes such as 0x0A 0x1B ... give a
			// twelve-character string starting 0a1b, which is uppercased below.
			for(int i=0;i<mac.length;i++){ 
				MacAddr+=byteHEX(mac[i]); 
			} 
			//把字符串所有小写字母改为大写成为正规的mac地址并返回 
			MacAddr=MacAddr.toUpperCase(); 
			return MacAddr;
		} catch (SocketException e) { 
			e.printStackTrace(); 
		} 
		return MacAddr; 
	} 

	/**
	 * 获取本机的IP
	 */
	public String getLocalIP(){
		String LocalIP="";

		try {
			Enumeration netInterfaces;
			netInterfaces = NetworkInterface.getNetworkInterfaces();
			while (netInterfaces.hasMoreElements()) {  
				NetworkInterface ni = (NetworkInterface)netInterfaces.nextElement();  
				// Only the first interface named eth0 is inspected. Its IPv6 addresses are
				// skipped, and each IPv4 address overwrites the previous one, so the last one
				// enumerated is returned.
				if(ni.getName().equals("eth0")){
					Enumeration addresss = ni.getInetAddresses();  
					while(addresss.hasMoreElements()){  
						InetAddress address = (InetAddress)addresss.nextElement();  
						if(address instanceof Inet6Address) 
							continue;  
						else  
							LocalIP= address.getHostAddress();    
					}  
					return LocalIP;
				}
			}  
		} catch (SocketException soc) {
			soc.printStackTrace();
			// A failure while listing interfaces ends the whole JVM with status -1 rather than
			// returning an empty string.
			System.exit(-1);
		}
		return LocalIP;
	}
	public static String byteHEX(byte ib) {

		char[] Digit = { '0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};

		char[] ob = new char[2];
		// The unsigned shift plus mask picks the high nibble and the mask alone picks the low
		// nibble. For ib = -1 (0xFF), both index 15, giving "ff".
		ob[0] = Digit[(ib >>> 4) & 0X0F];
		ob[1] = Digit[ib & 0X0F];

		String s = new String(ob);

		return s;

	}
	
	public static List getSLog(){
		String qrySqlStr = "select LogID,ModName,WorkStationCPUID,WorkStationName,WorkStationIP,SafeLevel,LogUserName,Opedatetime,OpeResult  from SLog; ";
		
		List list=null;
		Session session = null;
		try {						
			session = HibernateUtil.currentSession();
			session.getTransaction().begin();
			SQLQuery q = session.createSQLQuery(qrySqlStr);
			// Each scalar fixes a column's result type as string. With no result transformer set,
			// each list element is an Object array in this column order.
			q.addScalar("LogID", Hibernate.STRING);
			q.addScalar("ModName", Hibernate.STRING);
			q.addScalar("WorkStationCPUID", Hibernate.STRING);
			q.addScalar("WorkStationName", Hibernate.STRING);
			q.addScalar("WorkStationIP", Hibernate.STRING);
			q.addScalar("SafeLevel", Hibernate.STRING);
			q.addScalar("LogUserName", Hibernate.STRING);
			q.addScalar("Opedatetime", Hibernate.STRING);
			q.addScalar("OpeResult", Hibernate.STRING);
			list = q.list();
			session.getTransaction().commit();
			
			return list;
		} catch (Exception e) {
			try {
				// If currentSession threw, session is null and the inner catch absorbs the
				// resulting exception, so the original one is still printed and logged.
				session.getTransaction().rollback();
			} catch (Exception ee) {
				ee.printStackTrace();
			}
			e.printStackTrace();
			Logger eisLogger = Logger.getLogger("eisLogger");
			eisLogger.error(e.getMessage());
			System.out.println("取得日志数据失败！");
			// list is still null unless commit was the step that failed, so callers may receive
			// null or the rows read before that failure.
			return list;
		}	
	}

}
