// Stand-in for the Red5 0.9 server API (org.red5.server.api.stream.IServerStream): a stream the server itself plays.
package org.red5.server.api.stream;

public interface IServerStream {

	void close();
}
