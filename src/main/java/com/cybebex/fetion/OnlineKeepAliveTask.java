/*
 * Timer task that, on each run, sends a short SIP-C request over the client's connection, with
 * fetion.com.cn on its R line and the user's Fetion number on its F line, to keep the login alive;
 * the running flag makes an overlapping run skip.
 */
package com.cybebex.fetion;

import com.cybebex.fetion.CommUtil.FetionUtil;

import java.util.TimerTask;

class OnlineKeepAliveTask extends TimerTask {
    private boolean running = false;
    final MinaFetionClient client;

    OnlineKeepAliveTask(MinaFetionClient client) {
        this.client = client;
    }

    public void run() {
        if (running == false) {
            running = true;
            System.out.println("开始执行在线消息定时器");
            String errStr = "";
            String last = String.format("R %s SIP-C/2.0\r\nF: %s\r\nI: 1\r\nQ: 3 R\r\n\r\n", "fetion.com.cn",
                    this.client.loginMgr.user.portInfo.fetionNo);
            this.client.sendMessage(FetionUtil.strToIoBuf(last));
            running = false;
            System.out.println("在线消息定时器执行结束");
        } else {
            System.out.println("上一次在线消息定时器执行还未结束");
        }

    }
}
