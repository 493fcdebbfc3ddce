/*
 * Opens TCP sockets and exchanges strings over them in three framings. The first is
 * writeUTF/readUTF with a 2-byte length prefix, the second is println followed by one raw read,
 * and the third is the raw UTF-8 bytes of a SipMessage. Each method catches I/O failures and
 * prints the stack trace. GetTcpClientResult returns "" on failure, and the others return an empty
 * string or nothing. GetTcpClientResult opens and closes its own socket; the other methods use a
 * socket from the caller, for example one from CreateSocket, and leave it open.
 */
package com.cybebex.fetion.CommUtil;

import com.cybebex.fetion.sip.SipMessage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.net.UnknownHostException;

public class TcpHelper {
	
	
	/**
	 * The Socket constructor connects, so the result is either a connected socket or null. An
	 * unparsable port or a failed connection both yield null.
	 */
	public static Socket CreateSocket(String ipstr, String port){
		Socket socket=null;
		try {
			socket = new Socket(ipstr, Integer.valueOf(port));/* ip为飞信的  port 为指定的端口发送*/
			
		} catch (NumberFormatException e) {
			
			e.printStackTrace();
		} catch (UnknownHostException e) {
			
			e.printStackTrace();
		} catch (IOException e) {
		
			e.printStackTrace();
		}
		if(socket!=null && !socket.isConnected())
			socket=null;
		return socket;
	}
	/**
	 * 描述 ： 使用Socket，给指定地址发送数据，并获得其返回值
	 * @param ip            指定Ip
	 * @param port          指定端口
	 * @param data          要发送的数据
	 * @return
	 */
	public static String GetTcpClientResult(String ip,int port,String data){
		String result="";
		Socket socket=null;
		try {
			socket = new Socket(ip, Integer.valueOf(port));/* ip为飞信的  port 为指定的端口发送*/
			
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			// writeUTF sends a 2-byte length followed by modified UTF-8, and readUTF expects the
			// peer to answer in the same framing. Over 65535 encoded bytes throws
			// UTFDataFormatException, which the IOException catch handles.
			out.writeUTF(data);
			out.flush();
			//等结果  
            DataInputStream in = new DataInputStream(socket.getInputStream());
            result=in.readUTF();
			
		} catch (NumberFormatException e) {
			
			e.printStackTrace();
		} catch (UnknownHostException e) {
			
			e.printStackTrace();
		} catch (IOException e) {
		
			e.printStackTrace();
		}finally{
			try {
				if(socket!=null){
					socket.close(); 
				}
				
			} catch (IOException e) {
				System.out.println("close:"+e.getMessage());
			}
		}
		// The result is "" if any step failed.
		return result;
	}
	
	
	
	/**
	 *  询问socket 同步发信息
	 * @param socket 已连接的socket
	 * @param senddata 要发送的数据
	 */
	public static String SendAndReceive(Socket socket,String senddata){
		String strReturn="";
		try
		{
		    DataInputStream input = new DataInputStream(socket.getInputStream());  
		    DataOutputStream output = new DataOutputStream(socket.getOutputStream());
			DataInputStream dis = new DataInputStream(input);
            
		PrintStream out = new PrintStream(output);  
			
		// println appends the platform line separator after senddata.
		out.println(senddata);
		byte[] arrs=new byte[1024*6];
		// Performs a single read of at most 6144 bytes and keeps only what that one read returns.
		// It returns -1 at end of stream.
		int i= dis.read(arrs);
		System.out.println("2连接socket成功！");
		// Math.max turns -1 into 0, so a closed stream gives "".
		strReturn=new String(arrs, 0, Math.max(i, 0), "UTF-8");
		
		}
		catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return strReturn;
	}
	
	/**
	 * 描述 发送信息给连接的socket，用DataOutputStream.writeUTF写出字符串
	 */
	public static void Send(Socket socket,String sendStr) {
		try {
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			// Uses the same 2-byte length framing and modified UTF-8 as GetTcpClientResult.
			out.writeUTF(sendStr);//   这里用这种String发送
			out.flush();
			 
		} catch (NumberFormatException e) {

			e.printStackTrace();
		} catch (UnknownHostException e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		}
		
		
	}
	
	
	/**
	 * 描述 SIP-C 报文按 UTF-8 原样写出，不加 writeUTF 的长度前缀
	 */
	public static void Send(Socket socket,SipMessage sipMess){
		String str=sipMess.ToString();
		try {
			// Write errors are printed, not thrown, so the caller cannot tell whether the message
			// went out.
			socket.getOutputStream().write(str.getBytes("UTF-8"));
			socket.getOutputStream().flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	
	public static void main(String[] args) {
	}
}
