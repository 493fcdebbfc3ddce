// Stand-in for the Red5 0.9 server API (org.red5.server.api.Red5): the connection of the call running on this thread.
package org.red5.server.api;

public final class Red5 {

	private static final ThreadLocal<IConnection> connLocal = new ThreadLocal<IConnection>();

	public static IConnection getConnectionLocal() {
		return connLocal.get();
	}

	public static void setConnectionLocal(IConnection conn) {
		connLocal.set(conn);
	}
}
