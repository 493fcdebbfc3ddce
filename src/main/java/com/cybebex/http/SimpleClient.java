/*
 * Sends one form-encoded POST request through Commons HttpClient and prints the reply. main sets
 * the GBK content charset on the client, builds the request with createSendPostMethod, executes
 * it, prints the status line and body, and then releases the connection.
 */
package com.cybebex.http;

import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;

public class SimpleClient {

    private static final String charset = "GBK";
    public static void main(String[] args) throws IOException {


        HttpClient client = new HttpClient();
        // The content charset controls how POST parameter values, including the Chinese text in
        // msg, are encoded into the request body, so it must be set before executeMethod runs.
        client.getParams().setParameter("http.protocol.content-charset", charset);


        HttpMethod method = createSendPostMethod();

        client.executeMethod(method);

        System.out.println(method.getStatusLine());
        String response = new String(method.getResponseBodyAsString());
        System.out.println(response);

        // This runs only after the body has been read, since the connection is handed back to the
        // client's connection manager.
        method.releaseConnection();
    }

    private static HttpMethod createSmsGetMethod() {
        return  new GetMethod("http://smsapi.west263.net/manager/agentpay/sendsms.asp?muser=sampleuser&mobilelist=13800000001&smsinfo=smsinfo&md5str=YOUR_MD5STR");
    }

    private static HttpMethod createSendPostMethod() {
        PostMethod method = new PostMethod("http://www.china-sms.com/send/gsend.asp");

        method.addParameter(new NameValuePair("name","YOUR_SMS_USER"));
        method.addParameter(new NameValuePair("pwd","YOUR_SMS_PASSWORD"));
        method.addParameter(new NameValuePair("dst","13800000002"));
        // Each pair becomes one field of the form-encoded request body, in the order added.
        method.addParameter(new NameValuePair("msg","java短信  测试 "));

        return method;
    }

}
