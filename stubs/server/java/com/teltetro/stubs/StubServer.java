// Stand-in for the radio platform's backend (the Teltetro web services), which cannot be had:
// an HTTPS server on localhost that the app and its tests talk to. See Backend and Media.
package com.teltetro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * In tests: {@code StubServer s = StubServer.start(new StubServer.Settings()); StubServer.trustStubCertificate(); ... s.stop();}
 * Standalone: {@code mvn -q test-compile exec:java -Dexec.mainClass=com.teltetro.stubs.StubServer -Dexec.classpathScope=test}
 * with the switches as system properties, e.g. {@code -Dstub.commentStatus=PostAuth}.
 */
public final class StubServer {

	/** The switches of a run. Fields may also be changed while the server runs. */
	public static class Settings {
		public int port = 443;
		public String host = "localhost";
		/** Off, DisplayOnly, PostAuth or PostAll. */
		public String commentStatus = "PostAll";
		public boolean loginMandatory = false;
		public boolean accountCreation = true;
		public boolean keyAuthentication = false;
		public String keyLogin = "mobile";
		/** The access key /mobileaccess.php accepts. */
		public String accessKey = "teltetro";
		public boolean freemium = false;
		/** Free podcast plays of each unpaid device. */
		public int freePlays = 3;
		public boolean ad = false;
		/** Sessions (listeners) allowed at once; -1 = no limit. */
		public int maxListeners = -1;
		/** Mail domains allowed to register, comma separated; empty = any. */
		public String mailDomains = "";
		/** Most programme ids or elements sent in one page, whatever the client asks; -1 = as asked. */
		public int pageSize = -1;
		/** Keys left out of the programme answers (ids and elements), comma separated, as a partial server would. */
		public String omitKeys = "";
		public File dataFile = new File("stubs/server/data.json");
		/** Where the certificate and the trust store are made. */
		public File tlsDir = new File(System.getProperty("java.io.tmpdir"), "teltetro-stub-tls");

		/** Reads -Dstub.<field>=value for every field. */
		public static Settings fromSystemProperties() throws Exception {
			Settings s = new Settings();
			for (java.lang.reflect.Field f : Settings.class.getFields()) {
				String v = System.getProperty("stub." + f.getName());
				if (v == null)
					continue;
				Class<?> t = f.getType();
				f.set(s, t == int.class ? (Object) Integer.valueOf(v) : t == boolean.class ? (Object) Boolean.valueOf(v)
						: t == File.class ? new File(v) : v);
			}
			return s;
		}
	}

	public static final String STORE_PASSWORD = "changeit";

	public final Settings settings;
	final Backend backend;
	private final HttpsServer server;
	private final ExecutorService executor;

	private StubServer(Settings settings) throws Exception {
		this.settings = settings;
		backend = new Backend(settings);
		// Default providers: naming SunJSSE here failed under Robolectric, where Conscrypt is installed.
		SSLContext tls = SSLContext.getInstance("TLS");
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(load(ensureTls(settings.tlsDir), "server.p12"), STORE_PASSWORD.toCharArray());
		tls.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), settings.port), 50);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.createContext("/", this::handle);
	}

	public static StubServer start(Settings settings) throws Exception {
		StubServer s = new StubServer(settings);
		s.server.start();
		return s;
	}

	public static StubServer start() throws Exception {
		return start(new Settings());
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** https://localhost (with the port when it is not 443). */
	public String baseUrl() {
		return backend.base;
	}

	/** The text of the last mail the server sent (validation or password link), or null. */
	public String lastMail() {
		return backend.lastMail;
	}

	public static void main(String[] args) throws Exception {
		Settings s = Settings.fromSystemProperties();
		StubServer server = start(s);
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		System.out.println("[stub-server] listening on " + server.baseUrl() + " (data " + s.dataFile + ")");
		System.out.println("[stub-server] trust store for the app's JVM: -Djavax.net.ssl.trustStore=" + trustStore(s.tlsDir)
				+ " -Djavax.net.ssl.trustStorePassword=" + STORE_PASSWORD + " -Djavax.net.ssl.trustStoreType=PKCS12");
		new CountDownLatch(1).await();
	}

	// ----------------------------------------------------------------------
	// TLS
	// ----------------------------------------------------------------------

	public static File trustStore(File tlsDir) {
		return new File(tlsDir, "truststore.p12");
	}

	/** Makes this JVM (HttpsURLConnection, hence Volley's HurlStack) trust the stub's certificate only. */
	public static void trustStubCertificate() throws Exception {
		trustStubCertificate(new Settings().tlsDir);
	}

	public static void trustStubCertificate(File tlsDir) throws Exception {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(load(ensureTls(tlsDir), "truststore.p12"));
		SSLContext c = SSLContext.getInstance("TLS");
		c.init(null, tmf.getTrustManagers(), null);
		SSLContext.setDefault(c);
		HttpsURLConnection.setDefaultSSLSocketFactory(c.getSocketFactory());
	}

	/** Makes the self-signed certificate (once, with keytool) and the trust store holding it. */
	static synchronized File ensureTls(File dir) throws Exception {
		File key = new File(dir, "server.p12");
		File trust = trustStore(dir);
		if (key.isFile() && trust.isFile())
			return dir;
		dir.mkdirs();
		key.delete();
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "stub",
				"-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
				"-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", key.getPath(),
				"-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD).inheritIO().start();
		if (p.waitFor() != 0)
			throw new IOException("keytool failed");
		KeyStore ts = KeyStore.getInstance("PKCS12");
		ts.load(null, null);
		ts.setCertificateEntry("stub", load(dir, "server.p12").getCertificate("stub"));
		try (OutputStream out = new FileOutputStream(trust)) {
			ts.store(out, STORE_PASSWORD.toCharArray());
		}
		return dir;
	}

	private static KeyStore load(File dir, String name) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(new File(dir, name))) {
			ks.load(in, STORE_PASSWORD.toCharArray());
		}
		return ks;
	}

	// ----------------------------------------------------------------------
	// HTTP
	// ----------------------------------------------------------------------

	private void handle(HttpExchange x) {
		try {
			Call c = new Call(x);
			if (!Media.handle(backend, c) && !backend.handle(c))
				c.text(404, "Not found: " + c.path);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				x.sendResponseHeaders(500, -1);
			} catch (IOException ignored) {
			}
		} finally {
			x.close();
		}
	}

	/** One request and its answer. */
	static final class Call {
		final HttpExchange x;
		final String method, path;
		final Map<String, List<String>> query;
		final Map<String, String> cookies = new HashMap<>();
		private byte[] body;

		Call(HttpExchange x) {
			this.x = x;
			method = x.getRequestMethod();
			path = x.getRequestURI().getRawPath();
			query = parse(x.getRequestURI().getRawQuery());
			// Tolerant: "a=1; b=2", RFC 2965 ($Version, $Path, quoted values) alike.
			for (String h : x.getRequestHeaders().getOrDefault("Cookie", List.of()))
				for (String kv : h.split("[;,]")) {
					int i = kv.indexOf('=');
					String k = i < 0 ? "" : kv.substring(0, i).trim();
					if (!k.isEmpty() && !k.startsWith("$"))
						cookies.putIfAbsent(k, kv.substring(i + 1).trim().replaceAll("^\"|\"$", ""));
				}
		}

		static Map<String, List<String>> parse(String s) {
			Map<String, List<String>> m = new LinkedHashMap<>();
			if (s != null && !s.isEmpty())
				for (String kv : s.split("&")) {
					int i = kv.indexOf('=');
					String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8);
					m.computeIfAbsent(k, z -> new ArrayList<>()).add(i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
				}
			return m;
		}

		String q(String k) {
			List<String> v = query.get(k);
			return v == null ? null : v.get(0);
		}

		long ql(String k, long def) {
			try {
				return Long.parseLong(q(k).trim());
			} catch (Exception e) {
				return def;
			}
		}

		String header(String k) {
			return x.getRequestHeaders().getFirst(k);
		}

		byte[] body() throws IOException {
			if (body == null)
				body = x.getRequestBody().readAllBytes();
			return body;
		}

		/** The body as form fields (application/x-www-form-urlencoded). */
		Map<String, List<String>> form() throws IOException {
			return parse(new String(body(), StandardCharsets.UTF_8));
		}

		String f(Map<String, List<String>> form, String k) {
			List<String> v = form.get(k);
			return v == null ? null : v.get(0).trim();
		}

		/** The parts of a multipart/form-data body, by name. */
		Map<String, byte[]> parts() throws IOException {
			Map<String, byte[]> m = new HashMap<>();
			String type = String.valueOf(header("Content-Type"));
			int b = type.indexOf("boundary=");
			if (b < 0)
				return m;
			String boundary = type.substring(b + 9).replaceAll("^\"", "").replaceAll("[\";].*$", "");
			byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
			byte[] all = body();
			int at = indexOf(all, sep, 0);
			while (at >= 0) {
				int start = at + sep.length + 2;
				int next = indexOf(all, sep, start);
				if (next < 0)
					break;
				int headEnd = indexOf(all, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
				String head = new String(all, start, Math.max(0, headEnd - start), StandardCharsets.UTF_8);
				java.util.regex.Matcher n = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
				if (headEnd > 0 && headEnd < next && n.find())
					m.put(n.group(1), java.util.Arrays.copyOfRange(all, headEnd + 4, next - 2));
				at = next;
			}
			return m;
		}

		private static int indexOf(byte[] a, byte[] p, int from) {
			outer:
			for (int i = Math.max(0, from); i <= a.length - p.length; i++) {
				for (int j = 0; j < p.length; j++)
					if (a[i + j] != p[j])
						continue outer;
				return i;
			}
			return -1;
		}

		void setCookie(String v) {
			x.getResponseHeaders().add("Set-Cookie", v);
		}

		void send(int status, String type, byte[] data) throws IOException {
			x.getResponseHeaders().set("Content-Type", type);
			x.getResponseHeaders().set("Cache-Control", "no-cache");
			boolean head = "HEAD".equals(method);
			x.sendResponseHeaders(status, head || data.length == 0 ? -1 : data.length);
			if (!head)
				x.getResponseBody().write(data);
		}

		void text(int status, String s) throws IOException {
			send(status, "text/plain; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
		}

		/** A JSON object or array. */
		void json(int status, Object o) throws IOException {
			send(status, "application/json; charset=UTF-8", o.toString().getBytes(StandardCharsets.UTF_8));
		}

		void html(String title, String bodyHtml) throws IOException {
			send(200, "text/html; charset=UTF-8", ("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + esc(title)
					+ "</title></head><body><h1>" + esc(title) + "</h1>" + bodyHtml + "</body></html>").getBytes(StandardCharsets.UTF_8));
		}

		static String esc(String s) {
			return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
		}
	}
}
