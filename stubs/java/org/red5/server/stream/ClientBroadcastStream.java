// Stand-in for the Red5 0.9 server API (org.red5.server.stream.ClientBroadcastStream): the stream a client publishes.
// saveAs records it to streams/<name>.flv under the working folder; stopRecording ends the recording.
package org.red5.server.stream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ClientBroadcastStream {

	/** FLV header (signature, version 1, audio and video, header size 9) and the first PreviousTagSize. */
	private static final byte[] FLV_HEADER = {'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0};

	private OutputStream recording;

	public void saveAs(String name, boolean isAppend) throws IOException {
		File file = new File("streams", name + ".flv").getCanonicalFile();
		File dir = file.getParentFile();
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("cannot create " + dir);
		}
		boolean header = !isAppend || file.length() == 0;
		stopRecording();
		recording = new FileOutputStream(file, isAppend);
		if (header) {
			recording.write(FLV_HEADER);
		}
	}

	public void stopRecording() {
		if (recording == null) {
			return;
		}
		try {
			recording.close();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		} finally {
			recording = null;
		}
	}
}
