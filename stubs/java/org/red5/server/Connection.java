// Part of the stand-in for the Red5 0.9 server API: a client's connection that records every call the
// server makes on the client, so that a run or a test can read them; the client answers a call with PendingCall.answer.
package org.red5.server;

import java.util.ArrayList;
import java.util.List;

import org.red5.server.api.IClient;
import org.red5.server.api.IScope;
import org.red5.server.api.service.IPendingServiceCallback;
import org.red5.server.api.service.IServiceCapableConnection;
import org.red5.server.api.stream.IStreamCapableConnection;

public class Connection implements IServiceCapableConnection, IStreamCapableConnection {

	private IClient client;
	private IScope scope;
	private final List<PendingCall> calls = new ArrayList<PendingCall>();

	void attach(IClient client, IScope scope) {
		this.client = client;
		this.scope = scope;
		client.getConnections().add(this);
	}

	public IClient getClient() {
		return client;
	}

	public IScope getScope() {
		return scope;
	}

	public void invoke(String method, Object[] params) {
		invoke(method, params, null);
	}

	public void invoke(String method, Object[] params, IPendingServiceCallback callback) {
		calls.add(new PendingCall(method, params, callback));
	}

	/** The calls made on this client, oldest first. */
	public List<PendingCall> getCalls() {
		return calls;
	}
}
