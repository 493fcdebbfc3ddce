// Stand-in for the Red5 0.9 server API (org.red5.server.api.service.ServiceUtils): calls a client's method on one connection.
package org.red5.server.api.service;

import org.red5.server.api.IConnection;

public class ServiceUtils {

	public static boolean invokeOnConnection(IConnection conn, String method, Object[] params) {
		if (!(conn instanceof IServiceCapableConnection)) {
			return false;
		}
		((IServiceCapableConnection) conn).invoke(method, params);
		return true;
	}
}
