package info.selnorex;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.rules.ExternalResource;

/**
 * Test helper: the replacement server stubs/ContentServer.java, started once per test JVM (the trust
 * store it makes is read once per JVM) on the folder target/content, which is emptied before each test.
 * Test JVMs of several checkouts on one machine take turns through a lock file.
 */
public class ContentServerRule extends ExternalResource {

	public static final File ROOT = new File("target/content").getAbsoluteFile();
	private static FileChannel lock;

	@Override
	protected void before() throws Throwable {
		if (ROOT.exists()) {
			try (Stream<Path> files = Files.walk(ROOT.toPath())) {
				files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
		ROOT.mkdirs();
		HostContentHandlerFactory.install();
		if (System.getProperty("contentserver.started") != null) return;
		// one server a machine: a second test JVM waits here until the first has ended
		lock = FileChannel.open(Paths.get(System.getProperty("java.io.tmpdir"), "contentserver.lock"),
				StandardOpenOption.CREATE, StandardOpenOption.WRITE);
		lock.lock();
		String java = System.getProperty("java.home") + "/bin/java";
		Process server = new ProcessBuilder(java, "stubs/ContentServer.java", ROOT.getPath())
				.redirectErrorStream(true).start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
		String line;
		while ((line = out.readLine()) != null && !line.contains("ContentServer ready")) {
			System.out.println(line);
		}
		if (line == null) throw new IOException("ContentServer did not start");
		new Thread(() -> { try { while (out.readLine() != null) { } } catch (IOException e) { } }).start();
		System.setProperty("contentserver.started", "true");
	}

	/** Puts a file that the server answers for http://host/path. */
	public File put(String host, String path, byte[] content) throws IOException {
		File file = new File(ROOT, host + "/" + path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content);
		return file;
	}

	public File put(String host, String path, String content) throws IOException {
		return put(host, path, content.getBytes(StandardCharsets.UTF_8));
	}
}
