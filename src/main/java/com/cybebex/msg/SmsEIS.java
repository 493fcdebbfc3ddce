/*
 * Drives a serial SMS modem through smslib. A static initializer reads modem settings from eis.xml
 * under GolobleConstant.classesPath, builds one SerialModemGateway that both sends and receives,
 * attaches an InboundNotification, and starts a single Service that every instance shares.
 * Constructing an instance registers the call, gateway-status and outbound handlers on that shared
 * service. sendMsg hands a number and text to sendSms, which sends one UCS2 message and reports
 * the outcome as a Boolean. Config-read and start-up exceptions are printed and logged to
 * eisLogger rather than thrown.
 */
package com.cybebex.msg;

import com.cybebex.auto.GolobleConstant;

import java.io.File;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.smslib.AGateway.GatewayStatuses;
import org.smslib.ICallNotification;
import org.smslib.IGatewayStatusNotification;
import org.smslib.IOutboundMessageNotification;
import org.smslib.Message.MessageEncodings;
import org.smslib.OutboundMessage;
import org.smslib.Service;
import org.smslib.modem.SerialModemGateway;

/**
 * 短信猫硬件 
 */
public class SmsEIS extends Thread {

    
    /**
     * One Service for the whole class, built once by the static initializer; every instance sends
     * through it and re-registers handlers on it.
     */
    private static Service smsService;
    private static InboundNotification inboundNotification;
    
    // 静态代码块 ,负责初始化短信猫服务
    static{
        // Runs when the class is first loaded, before any constructor, so smsService is already
        // set when the constructor dereferences it.
        initService();
    }
    // 注册来电、网关状态和发送结果的通知
    public SmsEIS() {
        // Each construction replaces these three handlers on the shared service with fresh
        // inner-class instances bound to the newest SmsEIS.
        smsService.setCallNotification(new CallNotification());
        smsService.setGatewayStatusNotification(new GatewayStatusNotification());
        smsService.setOutboundMessageNotification(new OutboundNotification());
    }
    /**
     * 初始化短信猫服务
     */
    private synchronized static void initService(){
        smsService = new Service();
        try {
            SAXReader reader = new SAXReader();
            String path = GolobleConstant.classesPath ;
            System.out.println(path);
            // The file is resolved as classesPath + "/eis.xml"; a missing or malformed file raises
            // DocumentException and leaves the service without any gateway.
            Document doc = reader.read(new File(path+"/eis.xml"));
            Element root =  doc.getRootElement();
            Element eleModem = root.element("modem");
            String id = eleModem.elementText("id");
            String comPort = eleModem.elementText("comPort");
            // Only DocumentException is caught in this block, so a missing modem element or a
            // missing or non-numeric baudRate escapes the static initializer as an unchecked
            // exception.
            int baudRate = Integer.valueOf(eleModem.elementText("baudRate"));
            String manufacturer = eleModem.elementText("manufacturer");
            String model = eleModem.elementText("model");
            SerialModemGateway gateway = new SerialModemGateway(id,comPort, baudRate, manufacturer, model);
            // The gateway is set to both receive and send, and the SIM PIN comes from this literal
            // rather than from the file.
            gateway.setInbound(true);
            gateway.setOutbound(true);
            gateway.setSimPin("0000");
            smsService.addGateway(gateway);

        } catch (DocumentException e) {
            e.printStackTrace();
            // Logs the underlying cause's message when there is one, otherwise the exception's
            // own.
            Logger.getLogger("eisLogger").error(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());

        }

        // Inbound handling is attached even after a failed config read, so it is in place for
        // whatever gateways the service holds.
        inboundNotification = new InboundNotification(smsService);

        smsService.setInboundNotification(inboundNotification);

        System.out.println("初始化成功，准备开启短信猫硬件服务...");

        try {

            // startService runs whether or not a gateway was added; a failure is only printed and
            // logged, so the class still loads with a service that may not be running.
            smsService.startService();

            System.out.println("OK,短信猫硬件启动成功，可以开始发送短信了！");
        } catch (Exception e) {// 启动短信猫服务出现异常
            e.printStackTrace();
            Logger.getLogger("eisLogger").error(e.getMessage());
        }

    }
    
    /*
     * 发送短信
     */
    private Boolean sendSms(String tel,String content){
        Boolean sendResult = false;        
        
        try{
                OutboundMessage msg = new OutboundMessage(tel,content);
                // UCS2 encoding lets non-Latin text such as Chinese go out intact.
                msg.setEncoding(MessageEncodings.ENCUCS2);
                    // A false result and a thrown exception both end in false, but only the
                    // exception is logged to eisLogger, using its cause's message when present.
                    sendResult = smsService.sendMessage(msg);            
                if (sendResult){
                    System.out.println("发送结果："+ tel +" == "+ content);
                    return true ;
                }else{
                    System.out.println("发送错误！ ");
                    return false ;
                }
        }catch(Exception e){
            e.printStackTrace();
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            Logger.getLogger("eisLogger").error(cause.getMessage());
        	return false ;
        }
        
        
        
    }
    public Boolean sendMsg(String tel,String content){
    	
    	return sendSms(tel,content);
    }
    
    public static void main(String[] args) {
    }

    public class CallNotification implements ICallNotification {
        public void process(String gatewayId, String callerId) {
            System.out.println(">>> New call detected from Gateway: " + gatewayId + " : " + callerId);
        }
    }

    public class GatewayStatusNotification implements IGatewayStatusNotification {
        public void process(String gatewayId, GatewayStatuses oldStatus, GatewayStatuses newStatus) {
            System.out.println(">>> Gateway Status change for " + gatewayId + ", OLD: " + oldStatus + " -> NEW: " + newStatus);
        }
    }

    public class OutboundNotification implements IOutboundMessageNotification {
        public void process(String gatewayId, OutboundMessage msg) {
            System.out.println("Outbound handler called from Gateway: " + gatewayId);
            System.out.println(msg);
        }
    }
}
