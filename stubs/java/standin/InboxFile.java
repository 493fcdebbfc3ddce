/*
 * Shared by the stand-ins (not part of any library): a plain text file that stands for what a
 * device or a server delivers. A person running the application appends lines to it; a daemon
 * thread polls it every two seconds and hands each new line that isn't blank on once. A file that is removed or
 * shortened is read from its start again.
 */
package standin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public final class InboxFile {

	private InboxFile() {
	}

	/** Polls file while open says so, handing each line added since the last poll to deliver. */
	public static void poll(String name, final File file, final BooleanSupplier open, final Consumer<String> deliver) {
		Thread poller = new Thread(() -> {
			int read = 0;
			while (open.getAsBoolean()) {
				try {
					List<String> lines = file.exists() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)
							: Collections.<String>emptyList();
					read = Math.min(read, lines.size());
					while (read < lines.size()) {
						String line = lines.get(read++);
						if (!line.trim().isEmpty()) {
							deliver.accept(line);
						}
					}
				} catch (Exception e) {
					System.out.println(name + ": " + file + ": " + e);
				}
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					return;
				}
			}
		}, name);
		poller.setDaemon(true);
		poller.start();
	}
}
