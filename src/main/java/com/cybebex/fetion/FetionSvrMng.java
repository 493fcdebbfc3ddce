/*
 * Static, synchronized entry points that create the SMS service, re-run its login, send a logout
 * and send an add-buddy request, all through the login manager and socket client reached from the
 * single srv instance.
 */
package com.cybebex.fetion;

import com.cybebex.fetion.CommUtil.FetionUtil;

public class FetionSvrMng {

    public static FetionTCPClientSrv srv = null;

    public static synchronized void start() {
        // Building the first instance loads FetionTCPClientSrv, whose static setup blocks until a
        // login succeeds.
        srv = new FetionTCPClientSrv();
        srv.loginMgr.connected = true;
    }

    public static synchronized void reStart() {
        if (srv == null) {
            FetionSvrMng.start();
        } else {
            srv.loginMgr.connected = false;
            srv.loginMgr.reLoginUntilComplete();
        }
    }

    public static synchronized void stop() {
        srv.loginMgr.connected = false;
        srv.loginMgr.client.sendMessage(FetionUtil.strToIoBuf(srv.loginMgr.user.sendLogout()));
    }

    public static synchronized void addBuddy(String mobile, String nickName) {
        srv.loginMgr.client.sendMessage(FetionUtil.strToIoBuf(srv.loginMgr.user.addBuddyStr(mobile, nickName)));
    }

    public static void main(String[] args) {

    }

}
