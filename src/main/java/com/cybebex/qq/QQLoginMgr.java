/*
 * Manages one QQ account session through the LumaQQ library and reacts to its events. loginQQ
 * builds a new _08QQClient for UDP and the chosen server, registers this object as the listener
 * and sends the first touch packet. The library then calls qqEvent, which routes each numeric
 * event type to a handler. Handlers log replies, approve friend requests, answer incoming messages
 * and save a verification image. On login failure or disconnect they sleep and call loginQQ again.
 * Several handlers sleep inside qqEvent, so they hold up the thread that delivers the event for
 * the whole delay.
 */
package com.cybebex.qq;

import com.cybebex.auto.GolobleConstant;

import edu.tsinghua.lumaqq.qq.Util;
import edu.tsinghua.lumaqq.qq._08QQClient;
import edu.tsinghua.lumaqq.qq.beans.ClusterInfo;
import edu.tsinghua.lumaqq.qq.beans.QQFriend;
import edu.tsinghua.lumaqq.qq.beans.QQUser;
import edu.tsinghua.lumaqq.qq.events.IQQListener;
import edu.tsinghua.lumaqq.qq.events._08QQEvent;
import edu.tsinghua.lumaqq.qq.net.PortGateFactory;
import edu.tsinghua.lumaqq.qq.packets.in.ClusterCommandReplyPacket;
import edu.tsinghua.lumaqq.qq.packets.in.GetFriendListReplyPacket;
import edu.tsinghua.lumaqq.qq.packets.in.GetUserInfoReplyPacket;
import edu.tsinghua.lumaqq.qq.packets.in.GroupDataOpReplyPacket;
import edu.tsinghua.lumaqq.qq.packets.in.ReceiveIMPacket;
import edu.tsinghua.lumaqq.qq.packets.in.SystemNotificationPacket;
import edu.tsinghua.lumaqq.qq.packets.in._08._08LoginToken2ReplyPacket;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class QQLoginMgr  implements IQQListener{
	
    /**
     * Defaults only; QQClientSrv overwrites these four fields before calling loginQQ, which reads
     * them each time it builds a client.
     */
    public String loginServer = "sz7.tencent.com";
    public int qqNum = 834458118;
    public String qqPassword = "<qq-password>";
    public int qqCluster = 12345678;
    /**
     * Null until the first loginQQ; every handler that sends or re-requests uses whichever client
     * is current at that moment.
     */
    public _08QQClient client;
    private Log log = LogFactory.getLog(QQLoginMgr.class);

    /**
     * Only starts the login; success, failure or a verification request comes back later through
     * qqEvent. Each call logs out and releases the old client, then replaces it with a new instance.
     */
    public void loginQQ() {
    	log.info("开始登录QQ.....");
        if (client != null) {
            closeQQ();
        }
        client = new _08QQClient();

        QQUser user = new QQUser(qqNum, qqPassword);
        user.setUdp(true);

        client.setConnectionPoolFactory(new PortGateFactory());
        client.addQQListener(this);
        client.setUser(user);
        client.setLoginServer(this.loginServer);

        client.sendTouch();

    }

    public void closeQQ() {
        // Requires a non-null client; loginQQ checks for this before calling.
        client.logout();
        client.release();
    }

    /**
     * QQ的各种事件
     */
    public void qqEvent(_08QQEvent event) {
    	log.info("事件ID:"+event.type);
        // Cases are keyed on the raw event.type value; a type with no case falls to default and is
        // ignored, and 28672 and 28673 share one handler.
        switch (event.type) {
            case 8:
                logUserInfo(event);
                break;
            case 10:
                logStatusChanged();
                break;
            case 12:
                handleFriendListReply(event);
                break;
            case 16:
                logSendSuccess();
                break;
            case 33:
            	if(event.operation==0x16){
            		logSendFailed();
            	}else{
            		logSendFailed();
            	}
                break;
            case 43:
                printGroupNames(event);
                break;
            case 57:
            	logClusterInfo(event);
                break;
            case 78:
            	handleClusterSearch(event);
                break;
            case 127:
            	ignoreEvent(event);
            	break;
            case 16388:
                handleIncomingMessage(event);
                break;
            case 20480:
                handleLoginFailed();
                break;
            case 20483:
            	handleLoginVerification(event);
                break;
            case 20484:
                handleLoginSuccess();
                break;
            case 20486:
                retryLoginLater();
                break;
            case 20492:
            	log.info("密码错误");
                break;
            case 28672:
                acceptFriendRequest(event);
                break;
            case 28673:
                acceptFriendRequest(event);
                break;
            case 32778:
                handleDisconnect(event);
                break;
            default:
                break;

        }

    }
    
	private void ignoreEvent(_08QQEvent event) {
		return ;
		
	}
    /**
     * 查询本群
     * @param event
     */
    private void logClusterInfo(_08QQEvent event) {
    	ClusterCommandReplyPacket packet = (ClusterCommandReplyPacket) event.getSource();
    	log.info(packet.info.clusterId);
        log.info(packet.externalId);
    }

	/**
     * 查询QQ
     * @param event
     */
    private void logUserInfo(_08QQEvent event) {
        GetUserInfoReplyPacket packet = (GetUserInfoReplyPacket) event.getSource();
        log.info(packet.contactInfo.country);
    }

    private void handleClusterSearch(_08QQEvent event) {
    	ClusterCommandReplyPacket packet = (ClusterCommandReplyPacket) event.getSource();
    	log.info(packet.clusters);
    	List list = packet.clusters;
		ClusterInfo clusterInfo = null;
    	// Only the first cluster in the reply is used; an empty list just logs its size.
    	if(list.size()>=1){
    		log.info("搜索到群 : "+list.size());
    		clusterInfo = (ClusterInfo)list.get(0);
    		log.info("外部号码 : "+clusterInfo.externalId+"  内部号码 : "+clusterInfo.clusterId);
    		
    		//TODO 群查找并加入，群号码如何确定
    		try {
				log.info("SLEEP 5 分种 ,准备发送群信息...");
				Thread.sleep(5000)   ;
				// Trace: after a 5000 ms pause the loop logs i, sleeps 1000 ms and sends with ++i,
				// so sequence numbers run 1 to 101 and the loop stops when i reaches 101, about
				// 106 seconds inside this event callback; an interrupt or send error ends the run
				// silently.
				int i=0;
				do{
					log.info("正在发送第［"+i+"］条");
					Thread.sleep(1000)   ;
					sendClusterTestMessage(clusterInfo.clusterId,++i);
				}while(i<=100);
				
			} catch (Exception e) {
				
			}
    	}else{
    		log.info("没有搜索到群 : "+list.size());
    	}
		
	}
	/**
	 * 处理 验证码
	 * @param event
	 */
	private void handleLoginVerification(_08QQEvent event) {
        log.info("登录需要验证码qqqqqqqq"+event.toString());
        _08LoginToken2ReplyPacket packet= (_08LoginToken2ReplyPacket) event.getSource();
        log.info("token:"+packet.puzzleData.toString());
        FileOutputStream out =null ;
        try {
			// The image goes to GolobleConstant.realPath + "ver.png" with no separator added, so
			// realPath must end with one, and each request overwrites the previous file.
			out = new FileOutputStream(GolobleConstant.realPath+"ver.png");
			try {
				byte[] tempb = new byte[packet.puzzleData.length];
				System.arraycopy(packet.puzzleData, 0, tempb, 0, packet.puzzleData.length);
				log.info("tempb::"+tempb.length);
				out.write(tempb);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		//TODO 处理 验证码
		
	}

	private void retryLoginLater() {
        log.info("未知错误 登陆失败,十分钟后自动重新登陆...");
        // Passes 700, which retryLogin turns into 700000 ms of sleep before the new attempt.
        retryLogin(700);
    }

    /**
     * 发送消息失败
     */
    private void logSendFailed() {
    	log.info("发送消息失败");
    }

    
    /**
     * 获取好友
     * @param event
     */
    private void handleFriendListReply(_08QQEvent event) {
    	log.info("获取好友");
        printFriends(event);
    }

    /**
     * 接收好友请求
     * @param event
     */
    private void acceptFriendRequest(_08QQEvent event) {
        SystemNotificationPacket packet = (SystemNotificationPacket) event.getSource();
        // Approves packet.from for both event types routed to this method.
        client.user_ApproveAdd(packet.from);
        log.info("同意加为好友！");
    }

    /**
     * 接收消息
     * @param event
     */
    private void handleIncomingMessage(_08QQEvent event) {
    	log.info("收到消息");
        ReceiveIMPacket packet = (ReceiveIMPacket) event.getSource();
        try {
        	// Message bytes are decoded as GBK; a message containing the keyword gets a fixed
        	// reply to packet.header.sender through the current client, and every message is
        	// printed whatever its content.
        	String str = new String(packet.normalIM.messageBytes,"GBK");
        	if(str.indexOf("你好吗")>=0){
        		this.client.im_Send(packet.header.sender, Util.getBytes("主人，谢谢关心，我很好，我工作正常！"));
        	}
			System.out.println(packet.header.sender+":"+str);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
    }

    /**
     * 断线重新登陆
     * @param event
     */
    private void handleDisconnect(_08QQEvent event) {
    	log.info("断线重新连接");
        retryLogin(30);

    }

    /**
     * 重试登陆
     * @param seconds
     */
    private void retryLogin(int seconds) {
        // Sleeps first, then calls loginQQ. Because loginQQ returns once the touch packet is sent,
        // the loop normally exits after one attempt and repeats only when loginQQ itself throws.
        while (true) {
            try {
                // int arithmetic: 30 gives 30000 ms and 60 gives 60000 ms; an interrupt is printed
                // and the login goes ahead without the full wait.
                Thread.sleep(seconds * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            try {
                loginQQ();
                return;
            } catch (Exception e) {
            }
        }

    }

    /**
     * 状态改变
     */
    private void logStatusChanged() {
    	log.info(" 改变状态成功.");
    }

    /**
     * 消息发送成功
     */
    private void logSendSuccess() {
    	log.info("发送消息成功");
    }

    /**
     * 登陆失败
     */
    private void handleLoginFailed() {
    	log.info("登陆失败,请重新登陆...");
        retryLogin(60);
    }

    /**
     * 登陆成功,发送消息测试
     */
    private void handleLoginSuccess() {
    	log.info("登陆成功，30秒钟后开始发送信息．．．．．");
    	try {
			// Waits 30000 ms inside the event callback, then sends a fixed notice to a hard-coded
			// QQ number; an interrupt skips the send.
			Thread.sleep(1000*30);
			this.client.im_Send(561704155, Util.getBytes("QQ服务登录成功了！"));
		} catch (InterruptedException e) {
		}
    }

    /**
     * 打印好友信息 
     * @param event
     */
    private void printFriends(_08QQEvent event) {
        GetFriendListReplyPacket packet = (GetFriendListReplyPacket) event.getSource();
        List friends = packet.friends;
        StringBuffer bf = new StringBuffer();
        for (int i = 0; i < friends.size(); i++) {
            QQFriend friend = (QQFriend) friends.get(i);
            bf.append(friend.qqNum + "\n");
        }
        log.info(bf.toString());
        // While packet.position is not 65535, another user_GetList is issued from that position,
        // and its reply comes back through qqEvent to this method, so the friend list is logged
        // across successive replies.
        if (packet.position != 65535)
            client.user_GetList(packet.position);

    }

    private void printGroupNames(_08QQEvent event) {
        GroupDataOpReplyPacket packet = (GroupDataOpReplyPacket) event.getSource();
        List groupNames = packet.groupNames;
        log.info("分组信息："+groupNames);
    }

    /**
     * 发送测试消息
     * @param recipient QQ号
     * @param seq       序号
     */
    private void sendTestMessage(int recipient, int seq) {
        client.im_Send(recipient, Util.getBytes("测试java程序发送信息,每秒种一条,这是第［"+seq+"］条"));
    }
    /**
     * 向QQ群发送消息
     * @param clusterId QQ群内容ID
     * @param seq       发送消息序号
     */
    private void sendClusterTestMessage(int clusterId, int seq) {
        // Seq 1 to 99 sends the numbered text, seq below 1 the opening text and seq above 99 the
        // closing text, so from handleClusterSearch the calls with seq 100 and 101 send the
        // closing text.
        String msg = "测试JAVA程序发送QQ群信息,每秒种一条,这是第［"+seq+"］条";
        if(seq<1){
        	msg = "测试开始 : 总发送 100 条 每秒一条 .";
        }
        if(seq>99){
        	msg = "测试结束 : 总发送 100 条 GOODBYE!";
        }
        client.im_SendCluster(clusterId, msg);
    }
    /**
     * Starts a login with the field defaults only; main returns right after the touch packet is
     * sent, and any further work happens in the library's event callbacks.
     */
    public static void main(String[] args) {
        QQLoginMgr qqConnect = new QQLoginMgr();
        qqConnect.loginQQ();
    }

}
