/*
 * Sends one-shot HTTP requests with Commons HttpClient under a fixed client User-Agent. post sends
 * a UTF-8 text/xml body and returns the response body only for status 200, otherwise null. get
 * returns the first cookie pair from Set-Cookie together with the body. Each call builds its own
 * HttpClient and releases its connection in finally, so no state is shared between calls.
 */
package com.cybebex.fetion.CommUtil;

import java.io.IOException;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;

public class HttpHelper {
	private static final String USER_AGENT = "IIC2.0/PC 3.5.1170";
	private static final String CHARSET="UTF8";

	public static String post(String urlStr, String postData) throws IOException {

		HttpClient client = new HttpClient();
		HttpConnectionManagerParams params = client
				.getHttpConnectionManager().getParams();
		// 300000 ms is 5 minutes to connect, and 120000 ms is 2 minutes of read silence before a
		// timeout.
		params.setConnectionTimeout(300000);// 连接超时限时(毫秒)
		params.setSoTimeout(120000);// 读取数据超时限时(毫秒)
		PostMethod method = null;
		try {
			method = new PostMethod(urlStr);
			method.setRequestHeader("User-Agent", USER_AGENT);
			method.setRequestEntity(new StringRequestEntity(postData,
					"text/xml", "utf-8"));/*设置统一编码utf8*/

			client.executeMethod(method);
			if (method.getStatusCode() == HttpStatus.SC_OK) 	{
				return method.getResponseBodyAsString();}
			else {
				// A non-200 status prints a message and ends in return null. An IOException from
				// executeMethod propagates to the caller after finally runs.
				System.out.println("认证失败!");
				
			}
		} finally {
			if (method != null)
				method.releaseConnection();
		}
		return null;
	}
	/**
	 * 
	 * @param url
	 * @param bodystr 没用到，这参数随便
	 * @return  返回值中
	 *          returnVal[0]为Cookie
	 *          returnVal[1]为返回的<config>xml
	 * @throws IOException
	 */
	public static String[] get(String url,String bodystr) throws IOException { 
        // Index 0 holds the cookie pair and index 1 holds the body.
        String[] returnVal = new String[2];  
        String cookie = "";   
        
        // 创建 HttpClient 的实例      
        HttpClient httpclient = new HttpClient();      

        // 设置 get 请求的编码方式  
        httpclient.getParams().setParameter("http.protocol.content-charset", "UTF8");   
        // 创建 GetMethod 的实例      
        GetMethod getMethod = new GetMethod(url);    
        getMethod.setRequestHeader("User-Agent",USER_AGENT); 

        try {
        // The status is not checked, so the body and cookie are returned for any status code.
        httpclient.executeMethod(getMethod);
        System.out.println(getMethod.getResponseBodyAsString());
        Header cookieHeader = getMethod.getResponseHeader("Set-Cookie"); // 没有 Cookie 时为空串
        cookie = cookieHeader == null ? "" : cookieHeader.getValue();
        System.out.print("cookieStr:"+cookie+"\n");
        // Keeps the text before the first ';', so "id=ab12; path=/" becomes "id=ab12". With no
        // header, "" splits into [""] and yields "".
        returnVal[0] = cookie.split(";")[0].trim();
        returnVal[1] = new String(getMethod.getResponseBodyAsString());
        
        return returnVal;
        } finally {
            getMethod.releaseConnection();
        }
    }
	
	public static void main(String[] args) {
	}

}
