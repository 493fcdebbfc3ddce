/*
 * Handles the reply to a call the server makes on a client: when the result arrives, it prints it
 * to standard output.
 */
package com.cybebex.red5.remote.back;

import org.red5.server.api.service.IPendingServiceCall;
import org.red5.server.api.service.IPendingServiceCallback;

public class CallFromClientBack implements IPendingServiceCallback {

    public CallFromClientBack(){
    }

    public void resultReceived(IPendingServiceCall call) {
        System.out.println("服务端调用客户端返回："+call.getResult());
    }
}
