// Stand-in for the Red5 0.9 server API (org.red5.server.adapter.ApplicationAdapter): the base of an application's
// handler. The lifecycle hooks accept by default; getBroadcastStream finds a stream published on the scope.
package org.red5.server.adapter;

import org.red5.server.Scope;
import org.red5.server.api.IClient;
import org.red5.server.api.IConnection;
import org.red5.server.api.IScope;
import org.red5.server.stream.ClientBroadcastStream;

public class ApplicationAdapter {

	public boolean appStart(IScope app) {
		return true;
	}

	public void appStop(IScope app) {
	}

	public boolean appConnect(IConnection conn, Object[] params) {
		return true;
	}

	public void appDisconnect(IConnection conn) {
	}

	public boolean appJoin(IClient client, IScope app) {
		return true;
	}

	public void appLeave(IClient client, IScope app) {
	}

	/** The stand-in's clients live in this process: there is no link to measure. */
	public void measureBandwidth(IConnection conn) {
	}

	public ClientBroadcastStream getBroadcastStream(IScope scope, String name) {
		return scope instanceof Scope ? ((Scope) scope).getBroadcastStream(name) : null;
	}
}
