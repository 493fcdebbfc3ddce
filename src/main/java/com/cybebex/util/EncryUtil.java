/*
 * Hashes text or bytes with MD5 or SHA-1 and renders the digest as lowercase hex, two characters
 * per byte, so 32 for MD5 and 40 for SHA-1; both public digests go through digest(), which looks
 * up the algorithm and passes the raw bytes to byteArrayToHexString.
 */
package com.cybebex.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 摘要工具：结果均为小写16进制字符串，文本按UTF-8取字节。
 */
public class EncryUtil {

	public static String MD5Encode(String text) {
		return MD5(text.getBytes(StandardCharsets.UTF_8));
	}

	public static String MD5(byte[] bytes) {
		return digest("MD5", bytes);
	}

	public static String SHA1(byte[] bytes) {
		return digest("SHA-1", bytes);
	}

	public static String byteArrayToHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Example: byte 0xAB gives high nibble 10 and low nibble 11, so "ab"; the mask after
			// >>> drops the sign bits that a negative byte brings.
			sb.append(Character.forDigit((b >>> 4) & 0x0F, 16));
			sb.append(Character.forDigit(b & 0x0F, 16));
		}
		return sb.toString();
	}

	private static String digest(String algorithm, byte[] bytes) {
		try {
			return byteArrayToHexString(MessageDigest.getInstance(algorithm).digest(bytes));
		} catch (NoSuchAlgorithmException e) {
			// Turns the checked exception into an unchecked one so callers need no throws clause.
			throw new IllegalStateException(e);
		}
	}
}
