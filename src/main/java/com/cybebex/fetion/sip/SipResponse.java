/*
 * Response form of SipMessage whose start line is "SIP-C/2.0", the status code and the reason
 * phrase; built with the no-argument constructor it prints "SIP-C/2.0 0 null", as main shows.
 */
package com.cybebex.fetion.sip;

public class SipResponse extends SipMessage {
	public int statusCode;
	public String reasonPhrase;

	public SipResponse()
    {

    }

    public SipResponse(int statusCode, String reasonPhrase)
    {
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
    }

    @Override
    protected String startLine()
    {
        return String.format("SIP-C/2.0 %s %s", this.statusCode, this.reasonPhrase);
    }
    
    public static void main(String[] args) {
        SipResponse req = new SipResponse();  
        System.out.println(req.startLine());
    }
	

}
