// Stand-in for the Red5 0.9 server API (org.red5.server.api.IConnection): one connection of a client to a scope.
package org.red5.server.api;

public interface IConnection {

	IClient getClient();

	IScope getScope();
}
