/*
 * Converts between strings and MINA IoBuffers using UTF-8, and drops the last byte of an array.
 * strToIoBuf encodes into an auto-expanding buffer and then flips it. ioBufToStr decodes, and when
 * decoding fails it shortens the limit one byte at a time until decoding succeeds.
 */
package com.cybebex.fetion.CommUtil;

import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import org.apache.mina.core.buffer.IoBuffer;

public class FetionUtil {
	
    /*
     * 将字符转换成IOBUffer
     * 规则:1 这里是buffer初始长度 采用默认的1024,但设置了autoexpand=true，
             这样当存放的字符串超过1024，会自动扩展.
          2 编码采用的 utf=8 ，解码也是utf-8。
     */
	public static  IoBuffer strToIoBuf(String str)
	{
		IoBuffer buffer=IoBuffer.allocate(1024);
		buffer.setAutoExpand(true);
		
		
		Charset charset=Charset.forName("utf-8");
       final  CharsetEncoder encoder = charset.newEncoder();
       final CharsetDecoder decoder = charset.newDecoder();
       System.out.println("buffer.remaining()："+buffer.remaining());
       try {
		// On a coding error the stack trace is printed, and the buffer is still returned with
		// whatever was written.
		buffer.putString(str,encoder);
		
	} catch (CharacterCodingException e) {
		 
		e.printStackTrace();
	}
       System.out.println("buffer.remaining()："+buffer.remaining());
       // Setting the limit to the position and then rewinding to 0 acts as a flip. For "abc",
       // position 3 becomes limit 3 with position 0, so readers see only the encoded bytes.
       buffer.limit(buffer.position());
	   buffer.position(0);
	   return buffer;
	}
	
	/**
	 * 注释和上面相反
	 * 解码失败时逐步缩短limit重试
	 * */
	public static String ioBufToStr(IoBuffer buf)
	{
        Charset charset=Charset.forName("utf-8");
		CharsetDecoder decoder=charset.newDecoder();
		String str="";
		  IoBuffer b=IoBuffer.allocate(buf.capacity()).order(buf.order());
		  int limit=buf.limit();
		  while(true){
			  try {
				// Decodes from the current position up to the limit.
				return buf.getString(decoder);
				
			} catch (Exception e) {
				// Each failure drops one trailing byte and restarts at 0. With limit 10 and a
				// 3-byte character cut at bytes 9–10, it tries 9, then 8, which succeeds.
				limit--;
				buf.position(0);
				buf.limit(limit);
				System.out.println("重组。。。。。。。。。。。。。。");
				
			}
		  }
	}
	
	/**
	 *把数组长度减1返回
	 */
	public static byte[] lessByteArray(byte[] arrs){
		// arrs must not be empty, because new byte[-1] throws NegativeArraySizeException.
		byte[] rs=new byte[arrs.length-1];
		for(int i=0;i<arrs.length-1;i++){
			rs[i]=arrs[i];
		}
		return rs;
	}
	
	public static void main(String[] args) {
	}
}
