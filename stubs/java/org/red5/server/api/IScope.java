// Stand-in for the Red5 0.9 server API (org.red5.server.api.IScope): the scope an application runs on.
package org.red5.server.api;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

import org.springframework.core.io.Resource;

public interface IScope {

	Set<IClient> getClients();

	Iterator<IConnection> getConnections();

	/** Files matching an Ant-style pattern, e.g. streams/x/*.flv. */
	Resource[] getResources(String pattern) throws IOException;
}
