// Part of the stand-in for the Red5 0.9 server API: a client with its attributes and connections.
package org.red5.server;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.red5.server.api.IClient;
import org.red5.server.api.IConnection;

public class Client implements IClient {

	private final String id;
	private final Map<String, Object> attributes = new HashMap<String, Object>();
	private final Set<IConnection> connections = new LinkedHashSet<IConnection>();

	public Client(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public boolean setAttribute(String name, Object value) {
		attributes.put(name, value);
		return true;
	}

	public Set<IConnection> getConnections() {
		return connections;
	}
}
