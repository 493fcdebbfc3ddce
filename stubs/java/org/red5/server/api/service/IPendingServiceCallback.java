// Stand-in for the Red5 0.9 server API (org.red5.server.api.service.IPendingServiceCallback): told when a client answers a call.
package org.red5.server.api.service;

public interface IPendingServiceCallback {

	void resultReceived(IPendingServiceCall call);
}
