/*
 * Wraps one MINA TCP connection to the SIP-C proxy, plus a keep-alive timer. iniSIPSocket must run
 * before sendMessage, since sending goes through the session of the stored connect future. It
 * builds a connector with a logging filter and the Fetion codec and gives the handler the LoginMgr
 * and the first message. It then waits for the connection, stores the session on the LoginMgr and
 * starts the timer. dispose stops both, so a new client can replace this one.
 */
package com.cybebex.fetion;

import com.cybebex.fetion.core.FetionMsgCodecFactory;

import java.net.InetSocketAddress;
import java.util.Timer;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.logging.LoggingFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public class MinaFetionClient {

    public ConnectFuture connectFuture = null;
    public LoginMgr loginMgr = null;
    private String host = "localhost";
    private int port = 8080;
    private Timer keepAliveTimer; //在线刷新定时器
    private NioSocketConnector connector; //连接器及其I/O线程

    public MinaFetionClient(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public void iniSIPSocket(LoginMgr loginMgr, IoBuffer ioBuf) {
        this.loginMgr = loginMgr;
        NioSocketConnector connector = new NioSocketConnector();
        this.connector = connector;
        DefaultIoFilterChainBuilder chain = connector.getFilterChain();
        chain.addLast("logger", new LoggingFilter());
        chain.addLast("codec", new ProtocolCodecFilter(new FetionMsgCodecFactory()));
        connector.setConnectTimeoutMillis(30 * 1000);
        connector.setHandler(new FetionClientHandler(this.loginMgr, ioBuf));
        this.connectFuture = connector.connect(new InetSocketAddress(this.host, this.port));
        // Sets no time limit of its own; the wait is bounded by the 30 second connect timeout set
        // above.
        this.connectFuture.awaitUninterruptibly();
        this.loginMgr.session = this.connectFuture.getSession();
        //TCP创建成功后，启动在线刷新定时器
        startKeepAlive();
    }

    public WriteFuture sendMessage(IoBuffer ioBuf) {
        return this.connectFuture.getSession().write(ioBuf);
    }

    //重新登录前释放：停止在线刷新定时器，关闭连接器及其连接
    public void dispose() {
        if (this.keepAliveTimer != null) {
            this.keepAliveTimer.cancel();
        }
        if (this.connector != null) {
            this.connector.dispose();
        }
    }

    //启动在线刷新定时器
    private void startKeepAlive() {

        // In milliseconds: the first keep-alive goes out after 500 seconds, then one every 550
        // seconds, about every nine minutes.
        int delay = 500000;     //多久开始执行
        int period = 550000;    //多久执行一次

        // A daemon timer thread does not by itself keep the JVM running.
        this.keepAliveTimer = new Timer(true);
        this.keepAliveTimer.schedule(new OnlineKeepAliveTask(this), delay, period);
        System.out.println("启动了在线消息定时器。。。");
    }

    public static void main(String[] args) {
    }

}
