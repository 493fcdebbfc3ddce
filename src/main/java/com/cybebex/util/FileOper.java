/*
 * Compresses and inflates whole byte arrays in memory with zlib through Deflater and Inflater,
 * draining output 4096 bytes at a time until the stream reports it is finished.
 */
package com.cybebex.util;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * 字节数组的压缩与解压，格式与Flex ByteArray的compress()/uncompress()相同（zlib）。
 */
public class FileOper {

	public static byte[] compressBytes(byte[] bytes) {
		Deflater deflater = new Deflater();
		deflater.setInput(bytes);
		// finish() must come before the loop, or deflate() would keep waiting for more input and
		// finished() would never turn true.
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream(bytes.length);
		byte[] buf = new byte[4096];
		while (!deflater.finished()) {
			out.write(buf, 0, deflater.deflate(buf));
		}
		// Releases the native memory the Deflater holds.
		deflater.end();
		return out.toByteArray();
	}

	public static byte[] uCompressBytes(byte[] bytes) throws DataFormatException {
		Inflater inflater = new Inflater();
		inflater.setInput(bytes);
		ByteArrayOutputStream out = new ByteArrayOutputStream(bytes.length * 2);
		byte[] buf = new byte[4096];
		try {
			while (!inflater.finished()) {
				int n = inflater.inflate(buf);
				// An inflate that yields nothing while wanting more input or a dictionary means
				// the stream was cut short, for example empty input; without this check the loop
				// would spin forever.
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					throw new DataFormatException("压缩数据不完整");
				}
				out.write(buf, 0, n);
			}
		} finally {
			// Runs also when inflate() throws DataFormatException on bytes that are not zlib data.
			inflater.end();
		}
		return out.toByteArray();
	}
}
