/*
 * Timer task that logs in once from configuration and then, on each run, sends pending text
 * messages over the logged-in socket. The mobile number and password come from the fetion element
 * of eis.xml under the classes path. The User and LoginMgr built from them are static, so every
 * instance shares the one login made when the class first loads. Each run reads pending rows
 * through MsgDAO, sends them one at a time and records each outcome back through MsgDAO. The
 * static sending flag makes a run that starts while another is still going return at once.
 */
package com.cybebex.fetion;

import com.cybebex.auto.GolobleConstant;
import com.cybebex.fetion.CommUtil.FetionUtil;
import com.cybebex.fetion.core.User;
import com.cybebex.msg.MsgDAO;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.apache.mina.core.future.WriteFuture;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class FetionTCPClientSrv extends TimerTask {
    private List pendingMsgs;
    private static String mobile;
    private static String password;
    private static boolean sending = false;
    public static User user = null;
    public static LoginMgr loginMgr = null;

    static {
        loadConfig();
    }

    private synchronized static void loadConfig() {
        try {
            SAXReader reader = new SAXReader();

            //读取配置文件
            String classesPath = GolobleConstant.classesPath;
            System.out.println(classesPath);
            Document doc = reader.read(new File(classesPath + "/eis.xml"));
            Element root = doc.getRootElement();
            Element fetion = root.element("fetion");
            mobile = fetion.elementText("mobile");
            password = fetion.elementText("password");
            System.out.println("读取配置成功，可以连接到TCP fetion服务了...");
            //完成配置
            user = new User(mobile, password);
            loginMgr = new LoginMgr(user);
            // Class loading does not finish until a login succeeds; each failure waits 30 seconds
            // and tries again, with no limit on tries.
            while (true) {
                try {
                    loginMgr.login();
                    break;
                } catch (Exception e) {
                    try {
                        Thread.sleep(30000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        } catch (DocumentException e) {
            e.printStackTrace();
            Logger.getLogger("eisLogger").error(e.getMessage());
        }
    }

    public void run() {
        if (sending == false) {
            sending = true;
            System.out.println("开始执行短信发送定时器");
            try {
                //读出待发送的短信
                pendingMsgs = MsgDAO.readMsg();
                if (pendingMsgs.size() > 0) {
                    Iterator iter = pendingMsgs.iterator();
                    while (iter.hasNext()) {
                        //调用短信发送方法 返回发送结果
                        try {
                            // Each row is an array: item 0 is the key passed to the DAO delete
                            // calls, item 1 the phone numbers and item 2 the message text.
                            Object[] msg = (Object[]) iter.next();
                            String sendResult = sendSms(msg[1].toString(), msg[2].toString());
                            // A message counts as sent only if the result contains the success
                            // marker, which sendSms returns only after the write completes; any
                            // other text, with its error, goes to the error record.
                            if (sendResult.indexOf("发送成功") != -1) {
                                MsgDAO.delHaveSendMsg(msg[0].toString());
                            } else {
                                MsgDAO.delErrorSendMsg(msg[0].toString(), sendResult);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            // Waits 15 seconds after every message, sent or not, so ten messages
                            // hold one run for at least 150 seconds.
                            Thread.sleep(15000);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                    }//--------while循环，所有短信发送完终止
                } else {
                    sending = false;
                    System.out.println("没有待发送的短信。");
                    System.out.println("短信发送定时器执行结束");
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                Logger.getLogger("eisLogger").error(cause.getMessage());
                System.out.println("有短信发送失败！");
                sending = false;//发生异常短信发送线程需要重置
            }
            // Reached both after the loop and after a caught exception, so the flag is cleared and
            // the next run can send.
            sending = false;
            System.out.println("短信发送定时器执行结束");
        } else {
            System.out.println("上一次短信发送定时器执行还未结束");
        }
    }

    private static String sendSms(String phones, String smsTxt) {
        String rtnStr = "";
        try {
            // Success here means only that MINA wrote the bytes to the socket within 30 seconds,
            // not that the server accepted the message.
            WriteFuture written = loginMgr.client.sendMessage(FetionUtil.strToIoBuf(user.sendSMSToPhoneStr(phones, smsTxt)));
            // 写出是异步的：连接已断或写出失败时按发送失败处理
            if (!written.awaitUninterruptibly(30 * 1000) || !written.isWritten()) {
                throw new IOException("短信没有写出", written.getException());
            }
            System.out.println("发送成功!");
            rtnStr = "发送成功!";
        } catch (Exception e){
            System.out.println("发送失败!");
            rtnStr="发送失败!"+e.getMessage();
        }
        return rtnStr;
    }

    public static void main(String[] args) {
    }
}
