// Part of the stand-in for the Red5 0.9 server API: a scope run in this process. It starts its handler,
// connects and joins clients, holds the streams they publish and finds files under the working folder.
package org.red5.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.red5.server.adapter.ApplicationAdapter;
import org.red5.server.api.IClient;
import org.red5.server.api.IConnection;
import org.red5.server.api.IScope;
import org.red5.server.api.Red5;
import org.red5.server.stream.ClientBroadcastStream;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

public class Scope implements IScope {

	private final ApplicationAdapter handler;
	private final Set<IClient> clients = new LinkedHashSet<IClient>();
	private final Map<String, ClientBroadcastStream> streams = new HashMap<String, ClientBroadcastStream>();
	private int lastClientId;

	public Scope(ApplicationAdapter handler) {
		this.handler = handler;
	}

	public boolean start() {
		return handler.appStart(this);
	}

	public void stop() {
		handler.appStop(this);
	}

	/** Connects a new client over conn with the client's connect parameters, then joins it to the scope. */
	public boolean connect(Connection conn, Object[] params) {
		Client client = new Client(String.valueOf(++lastClientId));
		conn.attach(client, this);
		Red5.setConnectionLocal(conn);
		clients.add(client);
		if (handler.appConnect(conn, params) && handler.appJoin(client, this)) {
			return true;
		}
		clients.remove(client);
		return false;
	}

	/** The client leaves the scope, then its connection closes. */
	public void disconnect(Connection conn) {
		Red5.setConnectionLocal(conn);
		handler.appLeave(conn.getClient(), this);
		handler.appDisconnect(conn);
		clients.remove(conn.getClient());
		conn.getClient().getConnections().remove(conn);
	}

	/** A client publishes a live stream under this name. */
	public ClientBroadcastStream publish(String name) {
		ClientBroadcastStream stream = new ClientBroadcastStream();
		streams.put(name, stream);
		return stream;
	}

	public ClientBroadcastStream getBroadcastStream(String name) {
		return streams.get(name);
	}

	public Set<IClient> getClients() {
		return Collections.unmodifiableSet(new LinkedHashSet<IClient>(clients));
	}

	public Iterator<IConnection> getConnections() {
		List<IConnection> conns = new ArrayList<IConnection>();
		for (IClient client : clients) {
			conns.addAll(client.getConnections());
		}
		return conns.iterator();
	}

	public Resource[] getResources(String pattern) throws IOException {
		return new PathMatchingResourcePatternResolver(new FileSystemResourceLoader()).getResources(pattern);
	}
}
