/*
 * Computes the digest response for SIP-C registration from sid, domain, password and a server
 * nonce. The constructor puts a new SecureRandom into the static random field and draws a 32-digit
 * hex cnonce and a static 8-digit hex salt from it. GenResponse chains the private helpers. The
 * salted password hash from DoHashPassword is rehashed after "sid:domain:", hashed again with
 * ":nonce:cnonce", and then combined with a hash of "REGISTER:sid". Because salt and random are
 * static, each new instance replaces them for all others.
 */
package com.cybebex.fetion.CommUtil;

import com.cybebex.util.EncryUtil;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.Random;

public class GenAuthResponse {
	/**
	 * 这个类是生成authenticateResponse 包用到的几个关键东西
	 * 1 response
	 * 2 salt
	 * 3 c_nonce
	 */
	private String cnonce;
	private String domain;
	private String nonce;
	private String password;
	private String sid;

	
	public GenAuthResponse(String sid0,String password0,String domain0,String nonce0){
		sid=sid0;
		password=password0;
		domain=domain0;
		setNonce(nonce0);
		// random must be assigned before generateCnonce and GenSalt run, since both lock on it; if
		// it were null they would throw NullPointerException.
		random=new SecureRandom();
		this.cnonce =generateCnonce();
		// salt is static, so this also changes the salt that DoHashPassword(String) reads for
		// every instance.
		salt=GenSalt();
	}

	private boolean userSHA1=false;
	public static Random random;
	public  boolean isUsingSHA1() {
		return userSHA1;
	}

	public  void setUsingSHA1(boolean userSHA1) {
		this.userSHA1 = userSHA1;
	}

	public String getCnonce() {
		return cnonce;
	}

	public  void setCnonce(String cnonce) {
		this.cnonce = cnonce;
	}

	public  String getDomain() {
		return domain;
	}

	public  void setDomain(String domain) {
		this.domain = domain;
	}

	public  String getNonce() {
		return nonce;
	}

	public  void setNonce(String nonce) {
		this.nonce = nonce;
	}

	public  String getPassword() {
		return password;
	}

	public  void setPassword(String password) {
		this.password = password;
	}

	public  String getSid() {
		return sid;
	}

	public  void setSid(String sid) {
		this.sid = sid;
	}

	public void setSalt(String salt) {
		// This writes the static field, so the new salt applies to all instances.
		GenAuthResponse.salt = salt;
	}

	public String getSalt() {
		return salt;
	}

	public  String getEncryptPassword() {
		return encryptPassword;
	}

	public  void setEncryptPassword(String encryptPassword) {
		this.encryptPassword = encryptPassword;
	}

	private String encryptPassword;//加密的密码
	public static String salt;


	/**
	 * Emits two hex digits per byte and uppercases the result. A negative byte is masked, so -1
	 * gives "ff"; a byte from 0 to 15 is zero-padded, so 10 gives "0a". {-1,10,32} becomes
	 * "FF0A20".
	 */
	private static String toHex(byte[] array){
		if(array==null)
			return "null";
		if(array.length==0)
			return "";
		StringBuilder sb=new StringBuilder();
		for(int i=0;i<array.length;i++){
			if(array[i]<0)
			    sb.append(Integer.toHexString(array[i]&0xff));/*加0xff显示16进制类似于ff(即整数255)的形式
			    否则Integer.toHexString(array[i])会转成32位的16进制字符串
			    */
			else if(array[i]<16)
				//小于0x10时前面补0，统一用2位显示
			{
			  sb.append('0');
			sb.append(Integer.toHexString(array[i]));	
			}
				
			else
			  sb.append(Integer.toHexString(array[i]));
		}
		
	return	sb.toString().toUpperCase();
	}



	/**
	 * 把密码哈希与 ":nonce:cnonce" 拼接后做MD5
	 * */
	private String computeDigest(byte[] hactpass){
		// The hash input is the password hash bytes followed by the bytes of ":nonce:cnonce". With
		// nonce N and cnonce C that is hash + ":N:C".
		String s=String.format(":%s:%s", nonce,cnonce);
		byte[] text=null;
		byte[] by=null;
		try {
			// The string is encoded with the platform default, decoded as UTF-8 and then encoded
			// with the default again; ASCII bytes pass through unchanged.
			text=new String(s.getBytes(),"utf-8").getBytes();
			by=new byte[hactpass.length+text.length];
			System.arraycopy(hactpass, 0, by, 0,hactpass.length );
			System.arraycopy(text, 0, by,hactpass.length,text.length);
			return md5Hex(by).toUpperCase();
		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
		}	
           return null;
	}
	/**
	 * 计算 "REGISTER:sid" 的MD5
	 */
	private String computeRegisterHash(){
		String reg="REGISTER:%s";
		String h=String.format(reg, sid);
		try {
			return md5Hex(new String(h.getBytes(),"utf-8").getBytes()).toUpperCase();
		} catch (UnsupportedEncodingException e) {
		
			e.printStackTrace();
		}	
		return null;
	}
	
	
	/**
	 *描述 ：生成 SHA1("sid:domain:" + 加密密码去掉salt后的字节)，编码失败时退回 md5(sid:domain:password)
	 */
	private byte[] buildPasswordHash() {
		String s = String.format("%s:%s:", sid, domain);
		byte[] prefixBytes = null;
		byte[] passwordBytes=null;
		try
		{
			// Also stores the salted password hex in encryptPassword, as a side effect of building
			// this hash.
			this.encryptPassword = DoHashPassword(password);
			prefixBytes = new String(s.getBytes(), "utf-8").getBytes();
			// 跳过前8位16进制字符，即salt部分
			passwordBytes = fromHex(encryptPassword.substring(8));
			byte[] combined = new byte[prefixBytes.length + passwordBytes.length];
			System.arraycopy(prefixBytes, 0, combined, 0, prefixBytes.length);
			System.arraycopy(passwordBytes, 0, combined, prefixBytes.length, passwordBytes.length);
			// Returns the UTF-8 bytes of the string that EncryUtil.SHA1 produces.
			return EncryUtil.SHA1(combined).getBytes("UTF8");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
			// The fallback hashes the plain password with sid and domain, and no salt.
			String s1 = String.format("%s:%s:%s", sid, domain, password);
			try
			{
			
				prefixBytes = new String(s1.getBytes(), "utf-8").getBytes();
				byte[] hashBytes=   md5Bytes(prefixBytes);

				
				return hashBytes;
			}
			catch (UnsupportedEncodingException ex)
			{
				ex.printStackTrace();

			}
		}return null;

	}
/**
 * The order is: password hash, then the digest with nonce and cnonce, then the hash of
 * "REGISTER:sid", then the final hash of "digest:nonce:registerHash".
 */
public String  GenResponse(){

		return computeResponseHash(computeDigest(buildPasswordHash()), computeRegisterHash());

}
	/*生成response响应的辅助代码*/
	private String computeResponseHash(String dt, String str){
		// The final step joins the three parts with colons, hashes them and uppercases the hex.
		String s=String.format("%s:%s:%s",dt,nonce,str);
		try {
			String resposne=md5Hex(new String(s.getBytes(),"utf-8").getBytes()).toUpperCase();
			return resposne;
		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
		}
		return null;
	}
	/*
	 * 生成  cnonce
	 */
	private static  String generateCnonce(){
		int val1 = 0, val2 = 0, val3 = 0, val4 = 0;

		// The lock is needed because random is one static object shared by every caller.
		synchronized (random) {
			val1 = random.nextInt();
	        val2 = random.nextInt();
	        val3 = random.nextInt();
	        val4 = random.nextInt();
		}

        // The top bit (4 bits) of the value has to be non-zero.
        if ((val1 >>> 24) < 0x10){
            // For example, 0x01234567 has top byte 0x01, so it becomes 0x11234567. Negative values
            // already have a top byte of 0x80 or more and are unchanged.
            val1 += 0x10000000;
            }
        if ((val2 >>> 24) < 0x10){
            val2 += 0x10000000;
            }
        if ((val3 >>> 24) < 0x10) {
            val3 += 0x10000000;
            }
        if ((val4 >>> 24) < 0x10){
            val4 += 0x10000000;
            }

        // Each value prints as exactly 8 hex digits, so the cnonce is 32 uppercase characters.
        return String.format("%X%X%X%X", val1, val2, val3, val4);
    }
   

 

	
	/**
	 *描述：将16进制转byte[]
	 */
	static byte[] fromHex(String hex)
	{
		// Letters are uppercased, and each char maps to 10 + c - 'A' or c - '0'. For example, "1f"
		// gives 1*16+15 = 31. An empty string gives an empty array.
		String str = hex.toUpperCase();
		if ((str == null) || (str.length() < 1))
			return new byte[0];
		
		// With an odd length the last char is ignored, so "ABC" yields only 0xAB.
		byte[] result = new byte[str.length() / 2];
		int k = 2 * result.length;
		for (int j = 0; j < k; j++)
		{
			char b= str.substring(j, j + 1) .charAt(0);
			  char c= str.substring(j+1, j+1 + 1) .charAt(0);
			 
			if (b >=  'A')
				b= (char) (10 + b - 65);
			else
				b=(char) (b-48);
			if (c >=  'A')
				c= (char) (10 + c - 65);
			else
				c=(char) (c-48);
			result[j / 2] 
					= (byte) (b * 16 + c);
			// Together with the loop's own j++, this moves j by two chars per byte.
			j++;
		}
		return result;
	}
	
	/*这两个是普通方法，取MD5结果的字节及其16进制形式*/
	private byte[] md5Bytes(byte[] str){
		byte[] arrs=null;
		try {
			// Yields the UTF-8 bytes of the string that EncryUtil.MD5 returns, or null if the
			// encoding fails.
			arrs=   EncryUtil.MD5(str).getBytes("UTF8");
		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
		}
		
		return	arrs; 
	}
	
	private String md5Hex(byte[] str){
		// Hexes those string bytes through toHex.
		return toHex(md5Bytes(str));
	}

	
	/**
	 * 
	描述：在传进来的pass中  未hash密码的pass，使用当前salt
	 */
	public static  String DoHashPassword(String pass)
	{
         byte[] passInBytes=null;
		try {
			passInBytes = new String(pass.getBytes(),"utf-8").getBytes();
		} catch (UnsupportedEncodingException e) {
		
			e.printStackTrace();
			return null;
		}

		// Uses the static salt from the latest constructor or setSalt call, so a salt must exist
		// before this call.
		byte[] saltInBytes = fromHex(salt);
		
		return DoHashPassword(passInBytes, saltInBytes);
		
		
	}
	/**
	 * 描述：生成hactpass
	 * 先对密码做MD5，把salt放在前面后做SHA1，
	 * 再把salt放在SHA1结果前面，最后转成16进制。
	 * 传入的pass数组会被清零。
	 */
	public  static  String DoHashPassword(byte[] pass, byte[] salt)
	{
		byte[] st=null;
		try {
			st=  EncryUtil.MD5(pass).getBytes("UTF8");
		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
		}
	
		  for (int i = 0; i < pass.length; i++)
	            pass[i] = 0;
			// The SHA1 input is the salt bytes followed by the bytes of the MD5 string.
			byte[] combined=new byte[salt.length+st.length];
			System.arraycopy(salt, 0, combined, 0, salt.length);
			System.arraycopy(st, 0, combined, salt.length,st.length);
			byte[] result1=null;
			try {
			String s=  EncryUtil.SHA1(combined);
				result1 = s.getBytes("UTF8");
			} catch (UnsupportedEncodingException e) {

				e.printStackTrace();
			}

			 // The salt is prefixed to the output, so with a 4-byte salt the hex begins with its 8
			 // digits, which buildPasswordHash later skips.
			 byte[] result = new byte[salt.length + result1.length];
	            System.arraycopy(salt, 0, result, 0, salt.length);

	            System.arraycopy(result1, 0, result, salt.length, result1.length);
			 return toHex(result);

	}
	
	
	/**
	 * 描述 生成salt的程序
	 * 
	 */
	public static String GenSalt(){
		// nextInt(255) gives 0 to 254, and the cast wraps values of 128 and above. For example,
		// 200 becomes -56, which prints as "C8". The salt is always 8 hex chars.
		byte[] arrs=new byte[4];
		synchronized (random) {
		       arrs[0]=(byte) random.nextInt(255);
	            arrs[1]=(byte) random.nextInt(255);
	            arrs[2]=(byte) random.nextInt(255);
	            arrs[3]=(byte) random.nextInt(255);
	            String s= toHex(arrs);
				return s;
			
		}    
	}
}
