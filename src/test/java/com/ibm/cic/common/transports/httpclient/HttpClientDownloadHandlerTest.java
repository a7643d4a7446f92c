/*
 * Drives HttpClientDownloadHandler over real sockets. Each test starts JDK HttpServer or
 * HttpsServer instances on loopback ports through start, serve or https, and every exchange is
 * recorded in seen. The test then calls the handler's entry points and checks the bodies, the
 * request headers, the exceptions and the retry levels. A new handler is made for each test, while
 * the servers collected in servers are stopped after each one. Tests that set system properties
 * (gzip, user agent, timeouts) clear them in finally, and err captures System.err so log lines can
 * be asserted.
 */
package com.ibm.cic.common.transports.httpclient;

import static com.ibm.cic.common.downloads.DownloadRetryLevel.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.*;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.*;

import org.apache.commons.httpclient.*;
import org.apache.commons.httpclient.ProtocolException;
import org.apache.commons.httpclient.auth.AuthenticationException;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.function.Executable;

import com.ibm.cic.common.downloads.*;
import com.ibm.cic.common.downloads.DownloadHandlerRequest.*;
import com.ibm.cic.common.transports.httpclient.HttpClientDownloadHandler.HttpClientStatusException;
import com.sun.net.httpserver.*;

/** The HTTP jobs of HttpClientDownloadHandler, end to end against servers on 127.0.0.1. */
class HttpClientDownloadHandlerTest {
	/**
	 * Serves as both the keystore password and the key password for the PKCS12 files loaded in
	 * https.
	 */
	static final char[] PW = "changeit".toCharArray();
	final List<HttpServer> servers = new ArrayList<>();
	/**
	 * Copy-on-write because server dispatcher threads append while the test thread reads. Entries
	 * keep arrival order, so the last index is the most recent request.
	 */
	final List<HttpExchange> seen = new CopyOnWriteArrayList<>();
	final DownloadContext ctx = new DownloadContext();
	HttpClientDownloadHandler h;

	@BeforeAll
	static void init() throws IOException {
		// Runs before any test method, so the handler class, first touched in handler(), finds the
		// registry already in place.
		TestSupport.registry();
		// The JVM-wide trust store lets servers keyed with server.p12 pass the TLS handshake,
		// while other.p12 fails it; retries relies on that failure.
		System.setProperty("javax.net.ssl.trustStore", "src/test/resources/trust.p12");
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
	}

	@BeforeEach
	void handler() {
		h = new HttpClientDownloadHandler();
	}

	@AfterEach
	void stop() {
		// A delay of 0 stops each server at once, without waiting for open exchanges.
		servers.forEach(s -> s.stop(0));
	}

	/**
	 * Wraps r so each exchange is recorded before r handles it. Exchanges that close without a
	 * response (the cancel case in retries) are still counted.
	 */
	String start(HttpServer s, HttpHandler r) {
		s.createContext("/", x -> {
			seen.add(x);
			r.handle(x);
		});
		s.start();
		servers.add(s);
		return (s instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + s.getAddress().getPort();
	}

	String serve(HttpHandler r) throws IOException {
		// Port 0 lets the OS pick a free port, and a backlog of 0 takes the system default.
		return start(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0), r);
	}

	/**
	 * Loads the named PKCS12 file (its type is detected from the file) as the server key. The
	 * resulting server always answers 200 "secure".
	 */
	String https(String keys) throws Exception {
		KeyManagerFactory k = KeyManagerFactory.getInstance("SunX509");
		k.init(KeyStore.getInstance(new File("src/test/resources/" + keys), PW), PW);
		SSLContext c = SSLContext.getInstance("TLS");
		c.init(k.getKeyManagers(), null, null);
		HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.setHttpsConfigurator(new HttpsConfigurator(c));
		return start(s, x -> send(x, 200, "secure"));
	}

	/**
	 * hs holds alternating header names and values. A byte[] body is sent as is; any other body is
	 * sent as the platform-charset bytes of toString().
	 */
	static void send(HttpExchange x, int code, Object body, String... hs) throws IOException {
		for (int i = 0; i < hs.length; i += 2) {
			x.getResponseHeaders().add(hs[i], hs[i + 1]);
		}
		byte[] b = body instanceof byte[] ? (byte[]) body : body.toString().getBytes();
		// A length of -1 tells HttpServer there is no body, and 0 would mean chunked. So an empty
		// "" body, as in the 416 case, is sent with no body at all.
		x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		x.getResponseBody().write(b);
		x.close();
	}

	/** "/404" answers 404, any other path 200. */
	static int status(HttpExchange x) {
		String p = x.getRequestURI().getPath();
		// Only exactly three digits count: "/503" gives 503, while "/all" or "/4040" give 200.
		return p.matches("/\\d{3}") ? Integer.parseInt(p.substring(1)) : 200;
	}

	static byte[] gzip(byte[] b) throws IOException {
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		// Closing the GZIP stream writes its trailer, so toByteArray must come after the try
		// block.
		try (GZIPOutputStream g = new GZIPOutputStream(z)) {
			g.write(b);
		}
		return z.toByteArray();
	}

	static String read(InputStream in) throws IOException {
		// Always closes the stream, which matters for connection reuse, as the end of
		// openStreamAndRanges shows.
		try (in) {
			return new String(in.readAllBytes());
		}
	}

	/** Runs e and returns what it wrote to System.err (where HttpClient's log goes). */
	static String err(Executable e) throws Throwable {
		// Restores the old stream in finally, so a failing executable leaves stderr intact.
		// Auto-flush makes sure the captured text is in b before toString.
		PrintStream old = System.err;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setErr(new PrintStream(b, true));
		try {
			e.execute();
		} finally {
			System.setErr(old);
		}
		return b.toString();
	}

	String last(String header) {
		// getFirst returns null when the last request lacked the header, which the gzip tests
		// assert.
		return seen.get(seen.size() - 1).getRequestHeaders().getFirst(header);
	}

	int port(int i) {
		// The client's source port. Two exchanges with the same port went over one reused
		// connection.
		return seen.get(i).getRemoteAddress().getPort();
	}

	InputStream in(String url, IContentInfo[] ci) throws Exception {
		// When ci is non-null, the handler fills ci[0] with the response content info.
		return h.openStream(new OpenStreamRequest(ctx, url), null, ci);
	}

	InputStream range(String url, long start, long end, IContentInfo[] ci) throws IOException {
		// From the asserts, end is exclusive and -1 means up to the end: (2, 5) sends "bytes=2-4",
		// and (2, -1) reads from offset 2 to EOF.
		return h.openStreamAtRange(DownloadHandlerRequest.FACTORY.createOpenStreamForRange(ctx, url, ByteRange.remainingRange(start, end)), null, ci)
				.getInputStream();
	}

	String sink(DownloadHandler d, String url) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		d.download(new DownloadSinkRequest(ctx, url, out), null, null);
		return out.toString();
	}

	@Test
	void downloadToFileAndSink() throws Exception {
		// A seeded Random makes the 100000-byte body the same on every run.
		byte[] body = new byte[100_000];
		new Random(1).nextBytes(body);
		String u = serve(x -> {
			// A length of 0 makes the JDK server use chunked encoding for /chunked; other paths
			// send a fixed Content-Length. Both framings are covered this way.
			x.sendResponseHeaders(200, x.getRequestURI().getPath().equals("/chunked") ? 0 : body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		File f = File.createTempFile("dl__", null);
		f.deleteOnExit();
		long[] n = new long[1];
		// n is a one-element out array that receives the number of bytes downloaded.
		h.download(new DownloadRequest(ctx, u + "/f", f), null, n);
		assertArrayEquals(body, Files.readAllBytes(f.toPath()));
		assertEquals(body.length, n[0]);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A fresh array, so the assertion sees only this download's count.
		h.download(new DownloadSinkRequest(ctx, u + "/chunked", out), null, n = new long[1]);
		assertArrayEquals(body, out.toByteArray());
		assertEquals(body.length, n[0]);
	}

	@Test
	void openStreamAndRanges() throws Exception {
		String u = serve(x -> {
			switch (x.getRequestURI().getPath()) {
			case "/206" -> send(x, 206, "234", "Content-Range", "bytes 2-4/10");
			case "/206bad" -> send(x, 206, "234");
			case "/206end" -> send(x, 206, "89", "Content-Range", "bytes 8-9/10");
			case "/416" -> send(x, 416, "", "Content-Range", "bytes */10");
			// A 1 MiB body, so reading one byte leaves most of the response unread when the stream
			// is closed.
			case "/big" -> send(x, 200, new byte[1 << 20]);
			default -> send(x, status(x), "0123456789");
			}
		});
		IContentInfo[] ci = new IContentInfo[1];
		assertEquals("0123456789", read(in(u + "/all", ci)));
		assertEquals(10, ci[0].getSize());
		assertEquals("234", read(range(u + "/206", 2, 5, ci)));
		assertEquals("bytes=2-4", last("Range"));
		// After a range read, the content size is the range length: bytes 2 to 4 give 3.
		assertEquals(3, ci[0].getSize());
		assertThrowsExactly(DownloadProtocolException.class, () -> range(u + "/206bad", 2, 5, null));
		// a range past the end is served shortened
		assertEquals("89", read(range(u + "/206end", 8, 20, null)));
		// a 200 to a range request (the server ignores Range) still gives just the bytes asked for
		assertEquals("234", read(range(u + "/200", 2, 5, ci)));
		// With end -1, the handler skips 2 bytes of the full 200 body and returns the rest.
		assertEquals("23456789", read(range(u + "/200", 2, -1, ci)));
		// Start 2 lies inside the size 10, so the 416 is wrapped with its status exception as the
		// cause.
		DownloadByteRangeOutOfBoundsException e = assertThrows(DownloadByteRangeOutOfBoundsException.class, () -> range(u + "/416", 2, 20, null));
		assertEquals(10, e.getActualSize());
		assertInstanceOf(HttpClientStatusException.class, e.getCause());
		// Start 12 is at or past the size 10, so the cause is itself a range exception rather than
		// the status one.
		e = assertThrows(DownloadByteRangeOutOfBoundsException.class, () -> range(u + "/416", 12, 20, null));
		assertInstanceOf(DownloadByteRangeOutOfBoundsException.class, e.getCause(), "start out of bounds");
		// A 404 becomes FileNotFoundException. Other error statuses become
		// HttpClientStatusException with the message "reason (code)".
		assertThrows(FileNotFoundException.class, () -> range(u + "/404", 2, 5, null));
		assertEquals("Unauthorized (401)", assertThrows(HttpClientStatusException.class, () -> range(u + "/401", 2, 5, null)).getMessage());
		assertEquals("Internal Server Error (500)", assertThrows(HttpClientStatusException.class, () -> range(u + "/500", 2, 5, null)).getMessage());
		// closing before EOF drops the connection; closing at EOF gives it back for the next request
		InputStream big = in(u + "/big", null);
		big.read();
		big.close();
		read(in(u + "/all", null));
		read(in(u + "/all", null));
		int n = seen.size();
		// Among the last three exchanges, big and the first /all arrived on different client ports
		// because the early close dropped the connection; the two /all requests share a port
		// because it was reused.
		assertNotEquals(port(n - 3), port(n - 2));
		assertEquals(port(n - 2), port(n - 1));
	}

	/**
	 * The body must read as "data" whether or not the server gzipped it. The method returns the
	 * Accept-Encoding header that was sent.
	 */
	String acceptEncoding(String url) throws Exception {
		assertEquals("data", read(in(url, null)));
		return last("Accept-Encoding");
	}

	@Test
	void gzipWhenAsked() throws Exception {
		byte[] z = gzip("data".getBytes());
		String u = serve(x -> {
			// The server compresses only when the header equals "gzip" exactly.
			if ("gzip".equals(x.getRequestHeaders().getFirst("Accept-Encoding"))) {
				send(x, 200, z, "Content-Encoding", "gzip");
			} else {
				send(x, 200, "data");
			}
		});
		assertNull(acceptEncoding(u + "/repository.xml"));
		// Each property alone turns gzip on. It is cleared in finally, so the next iteration tests
		// the other property by itself.
		for (String option : new String[] { "cic.http.enableGzip", "http.gzipAcceptEncoding" }) {
			System.setProperty(option, "true");
			try {
				IContentInfo[] ci = new IContentInfo[1];
				assertEquals("data", read(in(u + "/r/repository.xml", ci)));
				assertEquals("gzip", last("Accept-Encoding"));
				// Size -1 because the compressed Content-Length says nothing of the decoded
				// length.
				assertEquals(-1, ci[0].getSize());
				assertNull(acceptEncoding(u + "/site.xml"));
				// Range requests send no Accept-Encoding, and the body from offset 1 is "ata".
				assertEquals("ata", read(range(u + "/repository.xml", 1, -1, null)));
				assertNull(last("Accept-Encoding"));
			} finally {
				System.clearProperty(option);
			}
		}
		System.setProperty("cic.http.enableGzip", "true");
		System.setProperty("cic.http.enableGzipForXml", "true");
		try {
			// With enableGzipForXml also set, site.xml asks for gzip, but a.b.xml still does not.
			assertEquals("gzip", acceptEncoding(u + "/site.xml"));
			assertNull(acceptEncoding(u + "/a.b.xml"));
		} finally {
			System.clearProperty("cic.http.enableGzip");
			System.clearProperty("cic.http.enableGzipForXml");
		}
	}

	@Test
	void exists() throws Exception {
		String u = serve(x -> send(x, status(x), ""));
		assertTrue(h.exists(new ExistsRequest(ctx, u + "/a")));
		// exists sends HEAD rather than GET.
		assertEquals("HEAD", seen.get(0).getRequestMethod());
		assertFalse(h.exists(new ExistsRequest(ctx, u + "/404")));
		// Only 404 maps to false. Other error statuses throw and carry their code.
		assertEquals(403, assertThrows(HttpClientStatusException.class, () -> h.exists(new ExistsRequest(ctx, u + "/403"))).getHttpStatusCode());
	}

	DownloadProperties query(String url) throws IOException {
		return h.queryProperties(new QueryContentInfoRequest(ctx, url));
	}

	@Test
	void queryProperties() throws Exception {
		// /a has both headers, /b has an unparsable Last-Modified, and any other path gets none.
		Map<String, String[]> hs = Map.of("/a", new String[] { "Content-Length", "42", "Last-Modified", "Sun, 06 Nov 1994 08:49:37 GMT" },
				"/b", new String[] { "Last-Modified", "bad" });
		String u = serve(x -> send(x, status(x), "", hs.getOrDefault(x.getRequestURI().getPath(), new String[0])));
		DownloadProperties a = query(u + "/a");
		for (String path : new String[] { "/b", "/c" }) {
			DownloadProperties p = query(u + path);
			// A missing or unparsable header gives size -1 and lastModified 0.
			assertEquals(-1, p.getContentInfo().getSize());
			assertEquals(0, p.getLastModified());
		}
		assertEquals(42, a.getContentInfo().getSize());
		// The Last-Modified header of /a parsed to epoch milliseconds.
		assertEquals(784111777000L, a.getLastModified());
		assertThrows(FileNotFoundException.class, () -> query(u + "/404"));
	}

	@Test
	void sendPostMessage() throws Exception {
		String u = serve(x -> {
			byte[] got = x.getRequestBody().readAllBytes();
			if (x.getRequestURI().getPath().equals("/gz")) {
				// /gz echoes the request body gzipped, so the returned file is checked to hold the
				// decoded bytes.
				send(x, 200, gzip(got), "Content-Encoding", "gzip");
			} else {
				send(x, status(x), "got " + new String(got));
			}
		});
		// The pairs are form-encoded: joined with '&', with the space in "x y" becoming '+'. The
		// response body comes back as a file.
		File f = h.sendPostMessage(ctx, u + "/p", new NameValuePair[] { new NameValuePair("a", "1"), new NameValuePair("b", "x y") });
		assertEquals("got a=1&b=x+y", Files.readString(f.toPath()));
		assertEquals("POST", seen.get(0).getRequestMethod());
		f = h.sendPostMessage(ctx, u + "/gz", new ByteArrayInputStream("raw body".getBytes()));
		assertEquals("raw body", Files.readString(f.toPath()));
		assertThrows(HttpClientStatusException.class, () -> h.sendPostMessage(ctx, u + "/500", new NameValuePair[0]));
	}

	@Test
	void redirects() throws Exception {
		Map<String, String> to = new HashMap<>();
		// to maps a path to "code [Location]". Unmapped paths answer 200 "done", and "302" alone
		// sends no Location.
		HttpHandler r = x -> {
			String[] t = to.getOrDefault(x.getRequestURI().getPath(), "200").split(" ");
			send(x, Integer.parseInt(t[0]), t[0].equals("200") ? "done" : "", t.length > 1 ? new String[] { "Location", t[1] } : new String[0]);
		};
		// Two servers, so redirects also cross ports.
		String a = serve(r), b = serve(r);
		// The chain is a/a 301 to b/b, 302 to a/c, 303 to a/d, 307 to b/e, then 200. /x and /y
		// redirect to each other, and /n is a 302 without Location.
		to.putAll(Map.of("/a", "301 " + b + "/b", "/b", "302 " + a + "/c", "/c", "303 " + a + "/d", "/d", "307 " + b + "/e",
				"/x", "302 " + a + "/y", "/y", "302 " + a + "/x", "/n", "302"));
		assertEquals("done", sink(h, a + "/a"));
		// Rebuilds each hop's URL from the server's local port in arrival order, showing every hop
		// was requested exactly once.
		assertEquals(List.of(a + "/a", b + "/b", a + "/c", a + "/d", b + "/e"),
				seen.stream().map(x -> "http://127.0.0.1:" + x.getLocalAddress().getPort() + x.getRequestURI().getPath()).toList());
		assertThrows(CircularRedirectException.class, () -> h.exists(new ExistsRequest(ctx, a + "/x")));
		// This ProtocolException is HttpClient's: its single-type import shadows java.net.* for
		// this name.
		assertThrowsExactly(ProtocolException.class, () -> h.exists(new ExistsRequest(ctx, a + "/n")));
	}

	void notRetried(Class<? extends Throwable> e, IDownloadContext c, String url) throws Throwable {
		// The URL serves as the failure message. Any "Retrying request" in stderr means the
		// handler retried.
		assertFalse(err(() -> assertThrows(e, () -> h.exists(new ExistsRequest(c, url)))).contains("Retrying request"), url);
	}

	@Test
	void retries() throws Throwable {
		assertEquals(RETRY_LEVEL_NETWORK_TIMEOUT_OR_DROPPED, h.retryLevel(new NoHttpResponseException()));
		assertEquals(RETRY_LEVEL_INVALID_REQUEST, h.retryLevel(new URIException()));
		assertEquals(RETRY_LEVEL_RESPONSE_UNEXPECTED_STATUS, h.retryLevel(new CircularRedirectException()));
		assertEquals(RETRY_LEVEL_BUG, h.retryLevel(new AuthenticationException()));
		assertEquals(RETRY_LEVEL_RESPONSE_UNEXPECTED_STATUS, h.retryLevel(new HttpException()));
		assertEquals(RETRY_LEVEL_INVALID_REQUEST, h.retryLevel(new FileNotFoundException()));
		String u = serve(x -> send(x, status(x), ""));
		// Rows are paired with levels by index: 503 gives NETWORK_TIMEOUT_OR_DROPPED, 404 gives
		// INVALID_REQUEST, and 409 gives RESPONSE_UNEXPECTED_STATUS.
		int[][] codes = { { 408, 500, 502, 503, 504 }, { 400, 401, 403, 404, 405, 407, 410, 414 }, { 409, 501 } };
		DownloadRetryLevel[] levels = { RETRY_LEVEL_NETWORK_TIMEOUT_OR_DROPPED, RETRY_LEVEL_INVALID_REQUEST, RETRY_LEVEL_RESPONSE_UNEXPECTED_STATUS };
		for (int i = 0; i < codes.length; i++) {
			for (int c : codes[i]) {
				assertEquals(levels[i], h.retryLevel(assertThrows(HttpClientStatusException.class, () -> h.sendPostMessage(ctx, u + "/" + c, new NameValuePair[0]))), "" + c);
			}
		}
		// a reset connection is retried and the request succeeds
		ServerSocket rs = new ServerSocket(0, 2, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			// Accepts exactly two connections: the first is reset, the second gets an answer.
			for (int i = 0; i < 2; i++) {
				try (Socket s = rs.accept()) {
					InputStream in = s.getInputStream();
					// Reads until the request's blank line. m counts matched characters of
					// CRLFCRLF, and a stray '\r' restarts at 1 since it may begin a new
					// terminator: "\r\n\r" followed by 'x' resets m to 0.
					for (int m = 0, c; m < 4 && (c = in.read()) >= 0;) {
						m = c == "\r\n\r\n".charAt(m) ? m + 1 : c == '\r' ? 1 : 0;
					}
					if (i == 0) {
						// SO_LINGER 0 makes close send a reset instead of a normal close.
						s.setSoLinger(true, 0);
					} else {
						s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes());
					}
				} catch (IOException e) {
					// Also ends the thread once rs is closed in finally while accept waits.
					return;
				}
			}
		}).start();
		try {
			assertTrue(err(() -> assertEquals("ok", read(range("http://127.0.0.1:" + rs.getLocalPort() + "/", 0, -1, null)))).contains("Retrying request"));
		} finally {
			rs.close();
		}
		// not retried: a monitor canceled meanwhile, a refused connection, an untrusted server
		AtomicBoolean canceled = new AtomicBoolean();
		DownloadContext c = new DownloadContext();
		// The server sets the flag and then closes without answering, so the failure arrives with
		// cancellation already requested.
		c.setCancelMonitor(canceled::get);
		notRetried(DownloadCanceledException.class, c, serve(x -> {
			canceled.set(true);
			x.close();
		}));
		// Binding then closing leaves a port with no listener, so connecting is refused.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		closed.close();
		notRetried(ConnectException.class, ctx, "http://127.0.0.1:" + closed.getLocalPort());
		notRetried(SSLHandshakeException.class, ctx, https("other.p12"));
		// the entry points retry a transient failure
		AtomicInteger tries = new AtomicInteger();
		// The first attempt gets 503 and the retry gets 200, so exactly two requests reach the
		// server.
		assertEquals("fine", sink(h, serve(x -> send(x, tries.getAndIncrement() == 0 ? 503 : 200, "fine"))));
		assertEquals(2, tries.get());
	}

	@Test
	void canceledBeforeSending() throws Exception {
		String u = serve(x -> send(x, 200, "x"));
		// The monitor always reports canceled, so nothing may reach the server and the target file
		// is never written.
		ctx.setCancelMonitor(() -> true);
		assertThrows(DownloadCanceledException.class, () -> h.download(new DownloadRequest(ctx, u + "/", new File("target/unused")), null, null));
		assertTrue(seen.isEmpty());
	}

	@Test
	void normalizeMessage() throws Exception {
		String u = serve(x -> send(x, 200, "", "X-list", "a, b;q=0.5, c=d"));
		List<String> got = new ArrayList<>();
		// For each request, normalizes the response message and records every header as
		// key|name|value.
		ctx.addHttpRequestListener(e -> h.normalizeMessage(e.getAdapter().getResponseMessage(e.getRequest())).getHeaders()
				.forEach(hd -> got.add(hd.getKey() + "|" + hd.getName() + "|" + hd.getValue())));
		h.exists(new ExistsRequest(ctx, u + "/"));
		// Drops the server's own headers, such as Date, whose keys do not start with x-.
		got.removeIf(s -> !s.startsWith("x-"));
		// The comma list splits into three trimmed values, with parameters such as ";q=0.5" kept.
		// The key is lowercased and the name keeps its case.
		assertEquals(List.of("x-list|X-list|a", "x-list|X-list|b;q=0.5", "x-list|X-list|c=d"), got);
	}

	@Test
	void languageAndUserAgent() throws Exception {
		String u = serve(x -> send(x, 200, ""));
		h.exists(new ExistsRequest(ctx, u + "/"));
		// The handler sends the default locale's toString form, e.g. en_US.
		assertEquals(Locale.getDefault().toString(), last("Accept-Language"));
		assertTrue(last("User-Agent").startsWith("Jakarta Commons-HttpClient"));
		// http.userAgent replaces the library's default User-Agent.
		System.setProperty("http.userAgent", "agent/1");
		try {
			h.exists(new ExistsRequest(ctx, u + "/"));
			assertEquals("agent/1", last("User-Agent"));
		} finally {
			System.clearProperty("http.userAgent");
		}
	}

	@Test
	void httpsDownload() throws Exception {
		assertEquals("secure", sink(h, https("server.p12") + "/"));
	}

	@Test
	void multiClientHandler() throws Exception {
		String u = serve(x -> send(x, 200, "multi"));
		HttpMultiClientDownloadHandler m = new HttpMultiClientDownloadHandler();
		System.setProperty("http.connectTimeout", "3");
		System.setProperty("http.readTimeout", "4");
		try {
			// cic.repo.addThreads unset: 0
			assertEquals("multi", assertTimeoutPreemptively(Duration.ofSeconds(20), () -> sink(m, u + "/")));
			MultiThreadedHttpConnectionManager cm = (MultiThreadedHttpConnectionManager) m.getRequestHttpClient().getHttpConnectionManager();
			// The multi-client handler has its own connection manager, not the one behind the
			// shared static client.
			assertNotSame(HttpClientDownloadHandler.getHttpClient().getHttpConnectionManager(), cm);
			// After the download, the connection was given back to this pool.
			assertEquals(1, cm.getConnectionsInPool());
			HttpConnectionManagerParams p = cm.getParams();
			// The property values are seconds, stored as milliseconds: 3 and 4 become 3000 and
			// 4000.
			assertEquals(3000, p.getConnectionTimeout());
			assertEquals(4000, p.getSoTimeout());
			System.setProperty("cic.repo.addThreads", "5");
			// Calling getRequestHttpClient again applies cic.repo.addThreads to the same params
			// object p.
			m.getRequestHttpClient();
			assertEquals(5, p.getDefaultMaxConnectionsPerHost());
			assertEquals(5, p.getMaxTotalConnections());
		} finally {
			System.clearProperty("http.connectTimeout");
			System.clearProperty("http.readTimeout");
			System.clearProperty("cic.repo.addThreads");
		}
	}
}
