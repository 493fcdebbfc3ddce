// Stand-in for the Red5 0.9 server API (org.red5.server.api.IClient): a client connected to the server.
package org.red5.server.api;

import java.util.Set;

public interface IClient {

	String getId();

	Object getAttribute(String name);

	boolean setAttribute(String name, Object value);

	Set<IConnection> getConnections();
}
