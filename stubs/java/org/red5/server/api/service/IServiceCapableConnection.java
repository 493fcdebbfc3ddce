// Stand-in for the Red5 0.9 server API (org.red5.server.api.service.IServiceCapableConnection): a connection the server can call the client's methods on.
package org.red5.server.api.service;

import org.red5.server.api.IConnection;

public interface IServiceCapableConnection extends IConnection {

	void invoke(String method, Object[] params);

	void invoke(String method, Object[] params, IPendingServiceCallback callback);
}
