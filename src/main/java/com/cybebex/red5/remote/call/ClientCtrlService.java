/*
 * Red5 client-callable methods: one relays a call to another logged-in user's client, and the
 * other lists .flv and .mp3 files in a folder under streams. Both take the scope from the
 * connection bound to the current thread. The listing rejects folders that resolve outside
 * streams, then fills one map keyed by relative file name.
 */
package com.cybebex.red5.remote.call;

import com.cybebex.red5.remote.back.CallFromClientBack;
import com.cybebex.red5.util.AppUtil;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.red5.server.api.IScope;
import org.red5.server.api.Red5;
import org.springframework.core.io.Resource;

public class ClientCtrlService {
	
	/**
	 * Sends callId, userId and content to callFromClient on the client whose loginUserID equals
	 * userId. The reply goes to CallFromClientBack, and an unmatched user is silently skipped.
	 */
	public void callFromClient(String callId,String userId,String content){
		System.out.print("\ncallFromClient被调用\n");
		String methodName ="callFromClient";

		AppUtil.callOneClientMethod(Red5.getConnectionLocal().getScope(), userId,methodName, new Object[] {callId,userId,content},new CallFromClientBack());
	}

	public Map getListOfAvailableFLVs(String stream) {
		IScope scope = Red5.getConnectionLocal().getScope();
		Map l = new HashMap();
		System.out.print("获取目录streams/"+stream+"下的视频音频文件...\n");

		try {                  
			// A folder that resolves outside streams yields an empty map, not an error.
			if(!isInsideStreams(stream)){
				return l;
			}
			Resource flvs[] = scope.getResources("streams/"+stream+"/*.flv");
			if(flvs!=null){
				for(Resource res : flvs) {                        
					File f = res.getFile();                        
					String date = formatDate(new Date(f.lastModified()));
					String streamName = stream +"/" + res.getFile().getName(); 
					String size = Long.toString(f.length());
					Map item = new HashMap();
					item.put("name",streamName);
					item.put("lastModified",date);
					item.put("size",size);
					l.put(streamName, item);
				}
			}
			Resource mp3s[] = scope.getResources("streams/"+stream+"/*.mp3");
			if(mp3s!=null){
				for(Resource res : mp3s) {                        
					File f = res.getFile();                        
					String date = formatDate(new Date(f.lastModified()));
					String streamName = stream +"/" + res.getFile().getName();
					String size = Long.toString(f.length());
					Map item = new HashMap();
					item.put("name",streamName);
					item.put("lastModified",date);
					item.put("size",size);
					l.put(streamName, item);
				}
			}
		}catch(IOException e) {                        
			// An IOException ends the scan and returns the entries added so far.
			e.printStackTrace();                
		}
		return l;        
	}

	private boolean isInsideStreams(String stream) throws IOException {
		// Canonical paths collapse '..', so stream "a/../b" becomes streams/b and passes, while
		// "../x" falls outside and fails.
		File base = new File("streams").getCanonicalFile();
		File target = new File(base, String.valueOf(stream)).getCanonicalFile();
		String basePath = base.getPath();
		String targetPath = target.getPath();
		return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
	}

	private String formatDate(Date date) {                
		// The hour is not zero-padded and the year has two digits.
		String newDateFormat = "dd/MM/yy H:mm:ss";                
		Locale newLocale = new Locale("en", "US");                
		DateFormat format = new SimpleDateFormat(newDateFormat, newLocale);                
		return format.format(date);        
	}
}
