/*
 * Base for SIP-C requests and responses. A subclass supplies the start line, and this class keeps
 * ordered header fields and a body and renders them as CRLF text with a recomputed L header, or as
 * UTF-8 bytes. The body is kept as a string or as raw bytes decoded on first read. The named
 * header fields point to the first field of each name added through AddFielder.
 */
package com.cybebex.fetion.sip;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class SipMessage 
{	
	public List headFields = new ArrayList();
	public String body = "";
	public byte[] bodyBuffer;

    /**
     * These initializers run while headFields is still empty, so every named field starts null and
     * only AddFielder sets it; adding to headFields directly leaves them null.
     */
    public SipHeadField authorization = getSipHeadField(SipHeadFieldName.authorization) ;
    public SipHeadField callId = getSipHeadField(SipHeadFieldName.callId) ;
    public SipHeadField message = getSipHeadField(SipHeadFieldName.message) ;
    public SipHeadField encoding = getSipHeadField(SipHeadFieldName.encoding) ;
    public SipHeadField contentLength = getSipHeadField(SipHeadFieldName.contentLength) ;
    public SipHeadField contentType = getSipHeadField(SipHeadFieldName.contentType) ;
    public SipHeadField cseq = getSipHeadField(SipHeadFieldName.cseq) ;
    public SipHeadField date = getSipHeadField(SipHeadFieldName.date) ;
    public SipHeadField endpoint = getSipHeadField(SipHeadFieldName.endpoint) ;
    public SipHeadField event = getSipHeadField(SipHeadFieldName.event) ;
    public SipHeadField extension = getSipHeadField(SipHeadFieldName.extension) ;
    public SipHeadField from = getSipHeadField(SipHeadFieldName.from) ;
    public SipHeadField extraInfo = getSipHeadField(SipHeadFieldName.extraInfo) ;
    public SipHeadField retryAfter = getSipHeadField(SipHeadFieldName.retryAfter) ;
    public SipHeadField retryTime = getSipHeadField(SipHeadFieldName.retryTime) ;
    public SipHeadField requestId = getSipHeadField(SipHeadFieldName.requestId) ;
    public SipHeadField remarks = getSipHeadField(SipHeadFieldName.remarks) ;
    public SipHeadField sourceTag = getSipHeadField(SipHeadFieldName.sourceTag) ;
    public SipHeadField key = getSipHeadField(SipHeadFieldName.key) ;
    public SipHeadField to = getSipHeadField(SipHeadFieldName.to) ;
    public SipHeadField userKey = getSipHeadField(SipHeadFieldName.userKey) ;
    public SipHeadField warning = getSipHeadField(SipHeadFieldName.warning) ;
    
    /**
     * Fields are appended in order; duplicates are kept. The named field above (callId, to, ...)
     * whose SipHeadFieldName constant has the same Java name is set to the first field of its name.
     */
    public void AddFielder(SipHeadField field)
    {
        this.headFields.add(field);
        try {
            // For each header constant, such as to = "T", it reads the SipMessage field named to;
            // a field that is already non-null is left alone, which keeps the first match.
            for (java.lang.reflect.Field name : SipHeadFieldName.class.getFields()) {
                java.lang.reflect.Field named = SipMessage.class.getField(name.getName());
                if (name.get(null).equals(field.name) && named.get(this) == null) named.set(this, field);
            }
        } catch (ReflectiveOperationException e) {
            e.printStackTrace();
        }
    }

    // 起始行（请求行或状态行）
    protected abstract String startLine();

    public String ToString() {
        StringBuilder strB = new StringBuilder();
        strB.append(startLine()).append("\r\n");

        Iterator iter = headFields.iterator();
        while (iter.hasNext()) {
        	SipHeadField sf = (SipHeadField)iter.next();
            // Any stored L field is skipped because the length is recomputed from the body below,
            // and empty values are dropped; a null value throws NullPointerException here.
            if ((!SipHeadFieldName.contentLength.equals(sf.name)) && (!sf.value.isEmpty()))
            {
                strB.append(sf.toString()).append("\r\n");
            }
        }

        String sBody = this.getBody();

        // A body of only whitespace counts as empty: no L header and no body, just the blank line
        // that ends the headers.
        if ((sBody.trim().length()) > 0)
        {
            try {
            	// 内容重新计算长度
                strB.append(new SipHeadField(SipHeadFieldName.contentLength, String.valueOf(sBody.getBytes("UTF8").length)).toString()).append("\r\n");
                // Example: body "你好" adds "L:6" and a blank line before the body.
                strB.append("\r\n" + sBody);
                
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
        }
        else 
        {
            strB.append("\r\n");
        }

        return strB.toString();
    }
    // 转字节码
    public byte[] ToBinary() {
        String s = this.ToString();
        byte[] buffer = null;
        try {
			buffer = s.getBytes("UTF8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        return buffer;
    }

    public String getBody()
    {
        // A non-empty body string wins; only when it is null or empty is bodyBuffer decoded as
        // UTF-8, and the result is cached in body.
        if (body == null || body.isEmpty())
        {
            if (bodyBuffer == null)
            {
                return "";
            }
            try {
				body = new String(bodyBuffer, "UTF8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
        }
        return body;
    }   

    public void setBody(String value)
    {
    	// null becomes "", and an empty string still lets getBody fall back to bodyBuffer.
    	this.body = value == null ? "" : value;
    }

    
    public byte[] getBodyBuffer()
    {
        return bodyBuffer;
    }

    public void setBodyBuffer(byte[] value)
    {
        bodyBuffer = value;
        // Clearing body makes the next getBody decode the new bytes instead of returning the old
        // text.
        body = null;
    }

    public List getHeadFields()
    {
        // Returns the live list, so additions through it bypass AddFielder and leave the named
        // fields unchanged.
        return this.headFields;
    }
    
    public SipHeadField getSipHeadField(String name)
    {

    	Iterator iter = this.headFields.iterator();
        while (iter.hasNext()) {
        	SipHeadField sf = (SipHeadField)iter.next();
        	if(name.equals(sf.name))return sf;
		}
        return null;

    }
}
