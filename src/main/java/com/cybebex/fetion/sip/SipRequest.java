/*
 * Request form of SipMessage whose start line is the method, the target and "SIP-C/2.0"; a default
 * request, as main prints, begins with two spaces before SIP-C/2.0.
 */
package com.cybebex.fetion.sip;

public class SipRequest extends SipMessage {
	public String method = "";
	public String target = "";
	
	public SipRequest()
    {
		
    }

    public SipRequest(String method, String target)
    {
        this.method = method;
        this.target = target;
    }

	@Override
	protected String startLine() {
		return String.format("%s %s SIP-C/2.0", method, target);
	}
	
	public static void main(String[] args) {
        SipRequest req = new SipRequest();  
        System.out.println(req.startLine());
    }

}
