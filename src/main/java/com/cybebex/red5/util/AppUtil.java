/*
 * Finds connected clients in a Red5 scope by their loginUserID attribute and invokes client-side
 * methods over their service-capable connections, either for one user or for every client. It also
 * builds an id/login list of the scope's connections. callOneClientMethod and getOnlineList
 * require every client they visit to carry a loginUserID attribute, since they call toString on
 * it.
 */
package com.cybebex.red5.util;

import java.util.Iterator;

import org.red5.server.api.IClient;
import org.red5.server.api.IConnection;
import org.red5.server.api.IScope;
import org.red5.server.api.Red5;
import org.red5.server.api.service.IPendingServiceCallback;
import org.red5.server.api.service.IServiceCapableConnection;

public class AppUtil {
	
	/**
	 * Both names are trimmed before comparing. Only the first matching client's first
	 * service-capable connection is invoked, with the callback, and then true is returned; false
	 * means no client matched.
	 */
	public static boolean callOneClientMethod(IScope scope, String loginUserName,String methodName,Object[] args,IPendingServiceCallback methodCallBack){
		Iterator iter = scope.getClients().iterator();
		System.out.print("\n调用callOneClientMethod\n");
		while (iter.hasNext()) {
			IClient client = (IClient) iter.next();
			String str = client.getAttribute("loginUserID").toString().trim();
			if(loginUserName.trim().equals(str)){
				Iterator iter2 = client.getConnections().iterator();
				while (iter2.hasNext()) {
					IConnection conn = (IConnection) iter2.next();

					if (conn instanceof IServiceCapableConnection) {
						System.out.print("调用"+client.getId()+":"+client.getAttribute("loginUserID").toString().trim()+"的方法"+methodName+"\n");													
						((IServiceCapableConnection)conn).invoke(methodName,args,methodCallBack);
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Invokes on every service-capable connection of every client, without a callback, and always
	 * returns true.
	 */
	public static boolean callAllClientMethod(IScope scope, String methodName,Object[] args){
		Iterator iter = scope.getClients().iterator();
		System.out.print("准备调用所有客户端的方法"+methodName+"\n");
		while (iter.hasNext()) {
			IClient client = (IClient) iter.next();

			Iterator iter2 = client.getConnections().iterator();
			while (iter2.hasNext()) {
				IConnection conn = (IConnection) iter2.next();

				if (conn instanceof IServiceCapableConnection) {
					System.out.print("调用"+client.getId()+"的方法"+methodName+"\n");													
					((IServiceCapableConnection)conn).invoke(methodName,args);
				}
			}
		}
		return true;
	}
	
	public static String getOnlineList(IScope scope) {
		// Needs a connection bound to the current thread, since it is dereferenced for logging.
		IConnection thisConn = Red5.getConnectionLocal();
		System.out.println("<---"+thisConn.getClient().getId()+":"+thisConn.getClient().getAttribute("loginUserID"));
		// Iterates connections, not clients, so a client with two connections appears twice;
		// output looks like "1,u1;2,u2;".
		Iterator iter = scope.getConnections();
		String tostr = "";
		while (iter.hasNext()) {
			IConnection conn = (IConnection) iter.next();
			IClient client = conn.getClient();
			String loginUserID = client.getAttribute("loginUserID").toString();
			tostr += client.getId()+","+loginUserID+";";
			System.out.println(loginUserID);
		}
		System.out.println("--->");
		
		return tostr;
	}
	
	public static boolean sendMSG(IScope scope) {
		Iterator iter = scope.getConnections();
		String tostr = "";
		while (iter.hasNext()) {
			IConnection conn = (IConnection) iter.next();
			Object loginUserID = conn.getClient().getAttribute("loginUserID");
			tostr += loginUserID+",";
		}
		return true;
	}
}
