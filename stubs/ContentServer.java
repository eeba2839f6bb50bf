/*
 * ContentServer: a stand-in for the app's content servers, i.e. all the *.example hosts the code
 * names (plus d.applovin.com), which cannot be reached. It uses only the JDK
 * (com.sun.net.httpserver) and holds no answers of its own: it serves a content folder that a run
 * or a test fills.
 *
 * Start (from the project folder; ports 80 and 443 need root):
 *     java stubs/ContentServer.java CONTENT_DIR
 * and point the app's JVM at it with
 *     -Djdk.net.hosts.file=stubs/hosts
 *     -Djavax.net.ssl.trustStore=target/server/trust.jks -Djavax.net.ssl.trustStorePassword=changeit
 * It prints the single line "ContentServer ready" to stdout once both ports listen, then runs until
 * killed.
 *
 * Folder layout: one sub-folder per host name (the Host header, port dropped, lower case).
 *  - GET/HEAD http(s)://HOST/PATH?QUERY answers the file CONTENT_DIR/HOST/PATH; the query is
 *    ignored. A PATH ending in "/" (or naming a folder) answers that folder's "index.html".
 *    Content-Length is set, Content-Type is guessed from the file name
 *    (application/octet-stream by default); anything missing is a 404.
 *  - POST does the same, and first keeps the request body in the file CONTENT_DIR/HOST/PATH +
 *    "posted" (replaced on each POST), e.g. a POST to
 *    https://api.config-service.example/1/client/config/x/3/ stores its body in
 *    CONTENT_DIR/api.config-service.example/1/client/config/x/3/posted and answers
 *    CONTENT_DIR/api.config-service.example/1/client/config/x/3/index.html.
 *
 * Listens on 127.0.0.1 only: http on port 80, https on port 443 (system properties http.port and
 * https.port override them). The https certificate is made at each start with the JDK's keytool:
 * a self-signed key for CN=api.config-service.example (SAN: every host of stubs/hosts, read from
 * the working folder) in SERVER_DIR/server.p12, its certificate in SERVER_DIR/server.cer (PEM, for
 * curl --cacert), and the trust store SERVER_DIR/trust.jks (password "changeit") holding that certificate. SERVER_DIR
 * is the system property server.dir, default "target/server" (relative to the working folder).
 * Both ports are bound before the old files are replaced, so a second start fails without
 * spoiling the running server's trust store. Set -Dserver.log=true to log each request to stderr.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ContentServer {

	static final String HTTPS_HOST = "api.config-service.example";
	static final String PASSWORD = "changeit";
	static final String INDEX = "index.html";
	static final String POSTED = "posted";

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("usage: java stubs/ContentServer.java CONTENT_DIR");
			System.exit(2);
		}
		Path content = Paths.get(args[0]).toAbsolutePath().normalize();
		Files.createDirectories(content);
		int httpPort = Integer.getInteger("http.port", 80);
		int httpsPort = Integer.getInteger("https.port", 443);
		Path serverDir = Paths.get(System.getProperty("server.dir", "target/server")).toAbsolutePath();
		boolean log = Boolean.getBoolean("server.log");

		// Bind both ports first, so that a second start fails before it touches the certificate.
		FileHandler handler = new FileHandler(content, log);
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 50);
		http.createContext("/", handler);
		http.setExecutor(Executors.newCachedThreadPool());
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 50);
		https.createContext("/", handler);
		https.setExecutor(Executors.newCachedThreadPool());

		Path keyStore = makeCertificate(serverDir);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(keyStore)) {
			ks.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));

		http.start();
		https.start();
		System.out.println("ContentServer ready");
		System.out.flush();
		Thread.currentThread().join(); // runs until killed
	}

	/** Makes SERVER_DIR/server.p12 (key) and SERVER_DIR/trust.jks (trust store) afresh. */
	static Path makeCertificate(Path dir) throws IOException, InterruptedException {
		Files.createDirectories(dir);
		Path keyStore = dir.resolve("server.p12");
		Path cert = dir.resolve("server.cer");
		Path trust = dir.resolve("trust.jks");
		Files.deleteIfExists(keyStore);
		Files.deleteIfExists(cert);
		Files.deleteIfExists(trust);
		String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
		String san = Files.readAllLines(Paths.get("stubs/hosts")).stream()
				.filter(line -> !line.isBlank() && !line.startsWith("#"))
				.map(line -> "dns:" + line.trim().split("\\s+")[1]).collect(Collectors.joining(","));
		keytool(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
				"-validity", "3650", "-dname", "CN=" + HTTPS_HOST, "-ext", "SAN=" + san,
				"-storetype", "PKCS12", "-keystore", keyStore.toString(),
				"-storepass", PASSWORD, "-keypass", PASSWORD);
		keytool(keytool, "-exportcert", "-rfc", "-alias", "server", "-storetype", "PKCS12",
				"-keystore", keyStore.toString(), "-storepass", PASSWORD, "-file", cert.toString());
		keytool(keytool, "-importcert", "-noprompt", "-alias", "server", "-file", cert.toString(),
				"-storetype", "JKS", "-keystore", trust.toString(), "-storepass", PASSWORD);
		return keyStore;
	}

	static void keytool(String... command) throws IOException, InterruptedException {
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		byte[] out = p.getInputStream().readAllBytes();
		int rc = p.waitFor();
		if (rc != 0) {
			System.err.println("keytool failed (" + rc + "): " + String.join(" ", Arrays.asList(command)));
			System.err.println(new String(out, StandardCharsets.UTF_8));
			System.exit(1);
		}
	}

	static final class FileHandler implements HttpHandler {

		private static final Map<String, String> TYPES = new HashMap<>();
		static {
			String[] t = {
				"html", "text/html", "htm", "text/html", "xml", "text/xml", "json", "application/json",
				"txt", "text/plain", "js", "application/javascript", "css", "text/css",
				"png", "image/png", "jpg", "image/jpeg", "jpeg", "image/jpeg", "gif", "image/gif",
				"webp", "image/webp", "ico", "image/x-icon", "svg", "image/svg+xml",
				"apk", "application/vnd.android.package-archive", "zip", "application/zip",
			};
			for (int i = 0; i < t.length; i += 2) {
				TYPES.put(t[i], t[i + 1]);
			}
		}

		private final Path content;
		private final boolean log;

		FileHandler(Path content, boolean log) {
			this.content = content;
			this.log = log;
		}

		@Override
		public void handle(HttpExchange ex) throws IOException {
			try {
				int code = answer(ex);
				if (log) {
					System.err.println(code + " " + ex.getRequestMethod() + " "
							+ ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI());
				}
			} catch (IOException | RuntimeException e) {
				if (log) {
					System.err.println("error " + ex.getRequestURI() + ": " + e);
				}
				throw e;
			} finally {
				ex.close();
			}
		}

		private int answer(HttpExchange ex) throws IOException {
			String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
			boolean head = method.equals("HEAD");
			boolean post = method.equals("POST");
			if (!head && !post && !method.equals("GET")) {
				return send(ex, 405, null, head);
			}
			String host = host(ex.getRequestHeaders().getFirst("Host"));
			String path = ex.getRequestURI().getPath(); // decoded, without the query
			if (host == null || path == null || !path.startsWith("/")) {
				return send(ex, 400, null, head);
			}
			Path hostDir = content.resolve(host);
			Path target = hostDir.resolve(path.substring(1)).normalize();
			if (!target.startsWith(hostDir)) {
				return send(ex, 404, null, head);
			}
			if (post) {
				Path posted = Paths.get(target.toString() + (path.endsWith("/") ? File.separator : "") + POSTED);
				byte[] body = ex.getRequestBody().readAllBytes();
				Files.createDirectories(posted.getParent());
				Path tmp = Files.createTempFile(posted.getParent(), ".posted", ".tmp");
				Files.write(tmp, body);
				Files.move(tmp, posted, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			} else {
				drain(ex.getRequestBody());
			}
			if (path.endsWith("/") || Files.isDirectory(target)) {
				target = target.resolve(INDEX);
			}
			if (!Files.isRegularFile(target)) {
				return send(ex, 404, null, head);
			}
			return send(ex, 200, target, head);
		}

		/** Sends the file (or, for an error, a short text) with Content-Length. */
		private int send(HttpExchange ex, int code, Path file, boolean head) throws IOException {
			byte[] text = null;
			long length;
			String type;
			if (file == null) {
				text = (code + "\n").getBytes(StandardCharsets.UTF_8);
				length = text.length;
				type = "text/plain";
			} else {
				length = Files.size(file);
				type = type(file.getFileName().toString());
			}
			ex.getResponseHeaders().set("Content-Type", type);
			if (code == 405) {
				ex.getResponseHeaders().set("Allow", "GET, HEAD, POST");
			}
			if (head) {
				ex.getResponseHeaders().set("Content-Length", Long.toString(length));
				ex.sendResponseHeaders(code, -1);
				return code;
			}
			// 0 would mean "chunked" to HttpServer; -1 means no body (Content-Length: 0)
			ex.sendResponseHeaders(code, length == 0 ? -1 : length);
			if (length > 0) {
				try (OutputStream out = ex.getResponseBody()) {
					if (text != null) {
						out.write(text);
					} else {
						Files.copy(file, out);
					}
				}
			}
			return code;
		}

		/** The Host header, its port dropped, lower case; null when missing or not a plain name. */
		static String host(String header) {
			if (header == null) {
				return null;
			}
			String h = header.trim().toLowerCase(Locale.ROOT);
			int colon = h.lastIndexOf(':');
			if (colon >= 0 && !h.endsWith("]")) {
				h = h.substring(0, colon);
			}
			if (h.isEmpty() || !h.matches("[a-z0-9.-]+") || h.startsWith(".")) {
				return null;
			}
			return h;
		}

		static String type(String name) {
			int dot = name.lastIndexOf('.');
			if (dot >= 0) {
				String t = TYPES.get(name.substring(dot + 1).toLowerCase(Locale.ROOT));
				if (t != null) {
					return t;
				}
			}
			String t = URLConnection.getFileNameMap().getContentTypeFor(name);
			return t != null ? t : "application/octet-stream";
		}

		static void drain(InputStream in) throws IOException {
			byte[] buf = new byte[8192];
			while (in.read(buf) >= 0) {
				// discard
			}
		}
	}
}
