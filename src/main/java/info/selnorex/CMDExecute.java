/*
 * Starts the command as a child process in the given folder, reads its output until the stream
 * ends, and returns it as text.
 */
package info.selnorex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Runs a command in a working folder and returns what it printed.
 */
public class CMDExecute {

	public synchronized String run(String[] cmd, String workdirectory) throws IOException {
		ProcessBuilder builder = new ProcessBuilder(cmd);
		builder.directory(new File(workdirectory));
		// With one merged stream, stderr cannot fill up unread while stdout is being drained.
		builder.redirectErrorStream(true);
		Process process = builder.start();
		InputStream in = process.getInputStream();
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				result.write(buffer, 0, read);
			}
		} finally {
			in.close();
		}
		return result.toString();
	}
}
