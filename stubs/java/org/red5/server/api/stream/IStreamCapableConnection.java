// Stand-in for the Red5 0.9 server API (org.red5.server.api.stream.IStreamCapableConnection): a connection that can carry streams.
package org.red5.server.api.stream;

import org.red5.server.api.IConnection;

public interface IStreamCapableConnection extends IConnection {
}
