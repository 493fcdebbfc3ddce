// Stand-in for the Red5 0.9 server API (org.red5.server.api.service.IPendingServiceCall): a call on a client awaiting its answer.
package org.red5.server.api.service;

public interface IPendingServiceCall {

	Object getResult();
}
