// Part of the stand-in for the Red5 0.9 server API: one call on a client's method, with the client's answer.
package org.red5.server;

import java.util.Arrays;

import org.red5.server.api.service.IPendingServiceCall;
import org.red5.server.api.service.IPendingServiceCallback;

public class PendingCall implements IPendingServiceCall {

	private final String method;
	private final Object[] params;
	private final IPendingServiceCallback callback;
	private Object result;

	PendingCall(String method, Object[] params, IPendingServiceCallback callback) {
		this.method = method;
		this.params = params == null ? new Object[0] : params.clone();
		this.callback = callback;
	}

	public String getMethod() {
		return method;
	}

	public Object[] getParams() {
		return params;
	}

	public Object getResult() {
		return result;
	}

	/** The client answers: the result goes to the server's callback, if it gave one. */
	public void answer(Object result) {
		this.result = result;
		if (callback != null) {
			callback.resultReceived(this);
		}
	}

	public String toString() {
		return method + Arrays.deepToString(params);
	}
}
