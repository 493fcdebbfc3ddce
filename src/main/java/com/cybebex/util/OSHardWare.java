/*
 * Checks a licence text against this machine: getEnAuthFile reads the trimmed text of a file, and
 * isAuuth compares it with the MD5 of the uppercased hex of each network interface's hardware
 * address.
 */
package com.cybebex.util;

import com.cybebex.modApp.test.Test;

import java.io.File;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Enumeration;

/**
 * 授权检查：授权文件的内容须是本机某个网卡MAC地址（写法同Test.getMacAddr）的MD5。
 */
public class OSHardWare {

	public String getEnAuthFile(String path) {
		try {
			return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8).trim();
		} catch (Exception e) {
			// Any read failure, such as a missing file, gives the empty string, which isAuuth
			// rejects.
			return "";
		}
	}

	public boolean isAuuth(String authText) {
		try {
			if (authText == null || authText.length() == 0) {
				return false;
			}
			Enumeration nics = NetworkInterface.getNetworkInterfaces();
			while (nics.hasMoreElements()) {
				byte[] mac = ((NetworkInterface) nics.nextElement()).getHardwareAddress();
				// Interfaces without a hardware address are skipped.
				if (mac == null || mac.length == 0) {
					continue;
				}
				String macAddr = "";
				for (int i = 0; i < mac.length; i++) {
					macAddr += Test.byteHEX(mac[i]);
				}
				// MD5Encode returns lowercase hex, so the text must be lowercase to match; the
				// first matching interface is enough, and any exception ends in false.
				if (authText.equals(EncryUtil.MD5Encode(macAddr.toUpperCase()))) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
