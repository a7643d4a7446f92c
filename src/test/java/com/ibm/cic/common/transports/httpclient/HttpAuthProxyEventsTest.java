/*
 * Drives the HTTP download handler end to end against in-process servers on loopback ports: server
 * Basic and Digest authentication from saved credentials, proxy choice from system-property
 * preferences (an HTTP proxy asking for Basic, a SOCKS5 relay, or none), the retry without
 * preemptive authentication behind a proxy, listener events of one request, reopening of dropped
 * connections, and masking of credentials in debug output. Small helpers build the servers and run
 * a GET; the credential store, proxy properties, system error stream and shared client settings
 * are static state, so each test restores them in its finally block.
 */
package com.ibm.cic.common.transports.httpclient;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.httpclient.HttpClient;
import org.junit.jupiter.api.Test;

import com.ibm.cic.common.downloads.CredentialStore;
import com.ibm.cic.common.downloads.DownloadCanceledException;
import com.ibm.cic.common.downloads.DownloadContext;
import com.ibm.cic.common.downloads.DownloadHandlerRequest;
import com.ibm.cic.common.downloads.HttpRequestEvents;
import com.ibm.cic.common.downloads.IContentInfo;
import com.ibm.cic.common.downloads.IDownloadListener;
import com.ibm.cic.common.downloads.NonsecureConnectionManager;
import com.ibm.cic.common.downloads.messages.IProtocolMessage;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpServer;

/** Items 8, 9, 10 (proxy retry), 13, 16 and 19 of the HTTP jobs. */
class HttpAuthProxyEventsTest {
	/**
	 * Records "name type" for each logger the adapter creates; httpClientLogging looks up one
	 * entry. A thread-safe list is used because the listener may run on any thread.
	 */
	static final List<String> CREATED = new CopyOnWriteArrayList<>();
	static {
		// A failure here becomes ExceptionInInitializerError, so the whole class fails to load
		// instead of running tests without the registry.
		try {
			TestSupport.registry();
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
		JCLToCommonsLogAdapter.addCreateListener((n, l, t) -> CREATED.add(n + ' ' + t));
		// the JVM's default selector skips SOCKS for loopback unless this is empty
		System.setProperty("socksNonProxyHosts", "");
	}

	/**
	 * Opens the URL through the handler and reads the whole body in the platform charset;
	 * try-with-resources closes the stream even when an assertion later fails.
	 */
	static String get(DownloadContext ctx, String url) throws Exception {
		try (InputStream in = new HttpClientDownloadHandler().openStream(new DownloadHandlerRequest.OpenStreamRequest(ctx, url), null, new IContentInfo[1])) {
			return new String(in.readAllBytes());
		}
	}

	/**
	 * The listener is a dynamic proxy that appends each called method name, plus "a[1]/a[2]" when
	 * the call has exactly three arguments, so a progress call with 5 and 5 becomes "progress5/5".
	 */
	static DownloadContext recording(List<String> ev) {
		DownloadContext c = new DownloadContext();
		c.addDownloadListener((IDownloadListener) java.lang.reflect.Proxy.newProxyInstance(IDownloadListener.class.getClassLoader(),
				new Class<?>[] { IDownloadListener.class }, (p, m, a) -> {
					ev.add(m.getName() + (a.length == 3 ? a[1] + "/" + a[2] : ""));
					return null;
				}));
		return c;
	}

	/**
	 * Lowercase hex MD5 of the default-charset bytes; checked exceptions are wrapped in
	 * IOException so handler lambdas can call it.
	 */
	static String md5(String s) throws IOException {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes()));
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/** /b: Basic (u/p), /d: Digest with qop=auth (u/p), /dr: Digest, then a redirect to /ok; others: 200 "ok". */
	static HttpServer authServer() throws IOException {
		// Port 0 lets the system pick a free port; tests read it back from getAddress.
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/b", ex -> TestSupport.send(ex, 200, "basic".getBytes())).setAuthenticator(new BasicAuthenticator("br") {
			public boolean checkCredentials(String u, String p) {
				return u.equals("u") && p.equals("p");
			}
		});
		s.createContext("/d", ex -> {
			String a = ex.getRequestHeaders().getFirst("Authorization");
			Map<String, String> m = new HashMap<>();
			// Pulls key=value pairs, quoted or not, from a Digest Authorization header; any other
			// header is matched against "" so the map stays empty and the request is challenged.
			for (Matcher x = Pattern.compile("(\\w+)=\"?([^\",]*)").matcher(a != null && a.startsWith("Digest ") ? a : ""); x.find();) {
				m.put(x.group(1), x.group(2));
			}
			String ha2 = md5(ex.getRequestMethod() + ':' + m.get("uri"));
			// Checks the RFC 2617 qop=auth response MD5(HA1:nonce:nc:cnonce:auth:HA2) with HA1 =
			// MD5("u:dr:p") and the fixed nonce n0.
			if (!m.isEmpty() && "auth".equals(m.get("qop"))
					&& md5(md5("u:dr:p") + ":n0:" + m.get("nc") + ':' + m.get("cnonce") + ":auth:" + ha2).equals(m.get("response"))) {
				// After a valid Digest on /dr the server answers 302 to /ok, which the "/" context
				// serves as "ok".
				boolean redirect = ex.getRequestURI().getPath().equals("/dr");
				if (redirect) {
					ex.getResponseHeaders().add("Location", TestSupport.url(s, "/ok"));
				}
				TestSupport.send(ex, redirect ? 302 : 200, redirect ? null : "digest".getBytes());
				return;
			}
			ex.getResponseHeaders().add("WWW-Authenticate", "Digest realm=\"dr\", nonce=\"n0\", qop=\"auth\", algorithm=MD5");
			TestSupport.send(ex, 401, null);
		});
		// The "/" context catches every path not handled by /b or /d.
		s.createContext("/", ex -> TestSupport.send(ex, 200, "ok".getBytes()));
		s.start();
		return s;
	}

	/** An HTTP proxy asking for Basic pu/pp; counts the requests it relays. */
	static HttpServer proxy(AtomicInteger relayed) throws IOException {
		// The only Proxy-Authorization value the proxy accepts.
		String ok = "Basic " + Base64.getEncoder().encodeToString("pu:pp".getBytes());
		return TestSupport.server(ex -> {
			if (!ok.equals(ex.getRequestHeaders().getFirst("Proxy-Authorization"))) {
				ex.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"px\"");
				TestSupport.send(ex, 407, null);
				return;
			}
			relayed.incrementAndGet();
			// Relays the absolute request URI directly, bypassing any proxy, and does not follow
			// redirects so the client itself sees 302 and Location.
			HttpURLConnection c = (HttpURLConnection) ex.getRequestURI().toURL().openConnection(Proxy.NO_PROXY);
			c.setInstanceFollowRedirects(false);
			if (ex.getRequestHeaders().containsKey("Authorization")) {
				c.setRequestProperty("Authorization", ex.getRequestHeaders().getFirst("Authorization"));
			}
			int code = c.getResponseCode();
			for (String h : new String[] { "WWW-Authenticate", "Location" }) {
				if (c.getHeaderField(h) != null) {
					ex.getResponseHeaders().add(h, c.getHeaderField(h));
				}
			}
			// Responses of 400 and above have their body on the error stream; a null stream is
			// sent as no body.
			InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
			TestSupport.send(ex, code, in == null ? null : in.readAllBytes());
		});
	}

	/** A SOCKS5 server (no auth, IPv4 CONNECT) that relays and records the local ports of its outgoing sockets. */
	static ServerSocket socks(Set<Integer> ports) throws IOException {
		ServerSocket ss = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			while (!ss.isClosed()) {
				try {
					Socket c = ss.accept(), s = new Socket(Proxy.NO_PROXY);
					DataInputStream in = new DataInputStream(c.getInputStream());
					// The SOCKS5 greeting's version and method count are read as one unsigned
					// short; the low byte is the count, and that many method bytes are skipped
					// before answering "no authentication".
					in.readFully(new byte[in.readUnsignedShort() & 0xff]);
					c.getOutputStream().write(new byte[] { 5, 0 });
					byte[] r = new byte[10];
					// A fixed 10-byte CONNECT request fits only an IPv4 address: bytes 4 to 7 are
					// the address and bytes 8 and 9 the big-endian port.
					in.readFully(r);
					s.connect(new InetSocketAddress(InetAddress.getByAddress(Arrays.copyOfRange(r, 4, 8)), (r[8] & 0xff) << 8 | r[9] & 0xff));
					// The outgoing socket's local port is what the target sees as the client port,
					// which lets proxiesFromPreferences tell a SOCKS relay apart.
					ports.add(s.getLocalPort());
					// Success reply with an all-zero bound address.
					c.getOutputStream().write(new byte[] { 5, 0, 0, 1, 0, 0, 0, 0, 0, 0 });
					c.setSoTimeout(10000);
					s.setSoTimeout(10000);
					// One pump thread per direction; the 10 second timeouts end idle relays.
					pump(c, s);
					pump(s, c);
				} catch (IOException e) {
					// closed
				}
			}
		});
		t.setDaemon(true);
		t.start();
		return ss;
	}

	/**
	 * Copies until end of stream or error, then closes both sockets, which also ends the other
	 * direction's pump.
	 */
	static void pump(Socket from, Socket to) {
		Thread t = new Thread(() -> {
			try (from; to) {
				from.getInputStream().transferTo(to.getOutputStream());
			} catch (IOException e) {
				// closed
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/**
	 * The handler reads these properties as its HTTP proxy preferences; type "none" with port 0
	 * restores a direct connection.
	 */
	static void proxyPrefs(String type, int port) {
		System.setProperty("proxy.type.http", type);
		System.setProperty("proxy.host.http", "127.0.0.1");
		System.setProperty("proxy.port.http", Integer.toString(port));
	}

	@Test
	void serverAuthentication() throws Exception {
		HttpServer s = authServer();
		try {
			CredentialStore.INSTANCE.saveCredentials("127.0.0.1", s.getAddress().getPort(), "u", "p");
			assertEquals("basic", get(new DownloadContext(), TestSupport.url(s, "/b")));
			assertEquals("digest", get(new DownloadContext(), TestSupport.url(s, "/d")));
			assertTrue(CredentialStore.INSTANCE.isAnyCredentialSaved());
			CredentialStore.INSTANCE.clear();
			assertFalse(CredentialStore.INSTANCE.isAnyCredentialSaved());
			List<String> ev = new CopyOnWriteArrayList<>();
			// With the store cleared there are no credentials, so the 401 ends in an
			// authentication-canceled exception and the listener sees exactly these three events.
			DownloadCanceledException e = assertThrows(DownloadCanceledException.class, () -> get(recording(ev), TestSupport.url(s, "/b")));
			assertTrue(e.isAuthenticationCanceled());
			assertEquals(List.of("beforeSendRequest", "receivedUnauthorizedResponse", "sendRequestCanceled"), ev);
		} finally {
			CredentialStore.INSTANCE.clear();
			s.stop(0);
		}
	}

	@Test
	void proxiesFromPreferences() throws Exception {
		AtomicInteger relayed = new AtomicInteger();
		Set<Integer> socksPorts = ConcurrentHashMap.newKeySet();
		int[] from = new int[1];
		HttpServer target = TestSupport.server(ex -> {
			from[0] = ex.getRemoteAddress().getPort();
			TestSupport.send(ex, 200, "t".getBytes());
		});
		HttpServer proxy = proxy(relayed);
		ServerSocket socks = socks(socksPorts);
		try {
			CredentialStore.INSTANCE.saveCredentials("127.0.0.1", proxy.getAddress().getPort(), "pu", "pp");
			// Each type follows a different one, so every change between http, socks and none is
			// exercised.
			for (String type : new String[] { "http", "socks", "none", "socks", "http", "none" }) {
				proxyPrefs(type, type.equals("http") ? proxy.getAddress().getPort() : socks.getLocalPort());
				int before = relayed.get();
				assertEquals("t", get(new DownloadContext(), TestSupport.url(target, "/t")));
				// The proxy's relay count rising means "http"; the target seeing a port the SOCKS
				// relay recorded means "socks"; otherwise the request went direct.
				assertEquals(type, relayed.get() > before ? "http" : socksPorts.contains(from[0]) ? "socks" : "none");
			}
		} finally {
			proxyPrefs("none", 0);
			CredentialStore.INSTANCE.clear();
			socks.close();
			proxy.stop(0);
			target.stop(0);
		}
	}

	@Test
	void illegalStateThroughHttpProxyTurnsPreemptiveOff() throws Exception {
		// The client is shared, so preemptive authentication starts on and is switched back on in
		// finally.
		HttpClient client = HttpClientDownloadHandler.getHttpClient();
		assertTrue(client.getParams().isAuthenticationPreemptive());
		HttpServer s = authServer(), proxy = proxy(new AtomicInteger());
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		try {
			CredentialStore.INSTANCE.saveCredentials("127.0.0.1", s.getAddress().getPort(), "u", "p");
			CredentialStore.INSTANCE.saveCredentials("127.0.0.1", proxy.getAddress().getPort(), "pu", "pp");
			proxyPrefs("http", proxy.getAddress().getPort());
			System.setErr(new PrintStream(log, true));
			// Through the proxy /dr needs Digest and then a redirect; the handler is expected to
			// turn preemptive authentication off and retry.
			assertEquals("ok", get(new DownloadContext(), TestSupport.url(s, "/dr")));
			assertFalse(client.getParams().isAuthenticationPreemptive());
			// Splitting into two parts means the retry message was written once.
			assertEquals(2, log.toString().split("Retrying the request with preemptive HTTP authentication disabled").length);
		} finally {
			System.setErr(err);
			client.getParams().setAuthenticationPreemptive(true);
			proxyPrefs("none", 0);
			CredentialStore.INSTANCE.clear();
			proxy.stop(0);
			s.stop(0);
		}
	}

	static String headers(IProtocolMessage m) {
		// Joins each header as key=trimmed value separated by ";" so assertions can search for
		// ";name=value;".
		return m.getHeaders().stream().map(h -> h.getKey() + '=' + h.getValue().trim()).collect(Collectors.joining(";"));
	}

	@Test
	void eventsOfARequest() throws Exception {
		HttpServer s = TestSupport.server(ex -> {
			ex.getResponseHeaders().add("X-T", "v");
			TestSupport.send(ex, 200, "hello".getBytes());
		});
		List<String> ev = new CopyOnWriteArrayList<>(), seen = new CopyOnWriteArrayList<>();
		DownloadContext ctx = recording(ev);
		// Builds one line per received status line: method, URL, code, status line, then request
		// and response headers.
		ctx.addHttpRequestListener(e -> {
			HttpRequestEvents.HttpReceivedStatusLineAdapter a = e.getAdapter();
			Object r = e.getRequest();
			seen.add(a.getMethodName(r) + ' ' + a.getUrlString(r) + ' ' + a.getCode(r) + ' ' + a.getStatusLine(r) + '|'
					+ headers(a.getRequestMessage(r)) + '|' + headers(a.getResponseMessage(r)));
		});
		try {
			String url = TestSupport.url(s, "/e?q=1");
			new HttpClientDownloadHandler().download(new DownloadHandlerRequest.DownloadRequest(ctx, url, File.createTempFile("evt", null)), null, null);
			assertEquals(List.of("beforeSendRequest", "receivedResponse", "progress5/5"), ev);
			assertEquals(1, seen.size());
			String e = seen.get(0);
			assertTrue(e.startsWith("GET " + url + " 200 HTTP/1.1 200 OK|request=GET /e?q=1 HTTP/1.1;"), e);
			assertTrue(e.contains(";accept-language=" + Locale.getDefault() + ";"), e);
			assertTrue(e.contains("|response=HTTP/1.1 200 OK;") && e.contains(";x-t=v"), e);
			ev.clear();
			// With the server stopped the connection is refused, and only the send and exception
			// events follow.
			s.stop(0);
			assertThrows(ConnectException.class, () -> new HttpClientDownloadHandler().exists(new DownloadHandlerRequest.ExistsRequest(ctx, url)));
			assertEquals(List.of("beforeSendRequest", "sendRequestException"), ev);
		} finally {
			s.stop(0);
		}
	}

	@Test
	void droppedConnectionsAreReopened() throws Exception {
		Set<Integer> ports = ConcurrentHashMap.newKeySet();
		AtomicInteger opened = new AtomicInteger();
		HttpClientEvents.HttpClientListener l = new HttpClientEvents.HttpClientListener() {
			public void onEvent(HttpClientEvents.HttpClientEvent e) {
				if (e instanceof HttpClientEvents.ConnectionOpenedEvent) {
					opened.incrementAndGet();
				}
			}
		};
		HttpServer s = TestSupport.server(ex -> {
			ports.add(ex.getRemoteAddress().getPort());
			TestSupport.send(ex, 200, "x".getBytes());
		});
		HttpClientEvents.INSTANCE.addListener(l);
		try {
			get(new DownloadContext(), TestSupport.url(s, "/1"));
			get(new DownloadContext(), TestSupport.url(s, "/2"));
			// Both requests reused a single kept-alive connection, so the server saw one client
			// port.
			assertEquals(1, ports.size());
			// Dropping pooled connections forces the next request to open a new socket, hence two
			// ports and two opened events.
			NonsecureConnectionManager.INSTANCE.dropConnections();
			get(new DownloadContext(), TestSupport.url(s, "/3"));
			assertEquals(2, ports.size());
			assertEquals(2, opened.get());
		} finally {
			HttpClientEvents.INSTANCE.removeListener(l);
			s.stop(0);
		}
	}

	@Test
	void httpClientLogging() throws Exception {
		HttpServer s = authServer(), proxy = proxy(new AtomicInteger());
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		try {
			CredentialStore.INSTANCE.saveCredentials("127.0.0.1", s.getAddress().getPort(), "u", "p");
			CredentialStore.INSTANCE.saveCredentials("127.0.0.1", proxy.getAddress().getPort(), "pu", "pp");
			proxyPrefs("http", proxy.getAddress().getPort());
			// Enables debug output for the wire logger and the HttpMethodBase trace logger, which
			// go to the replaced error stream.
			System.setProperty("cic.log.debug", "httpclient.wire,org.apache.commons.httpclient.HttpMethodBase.trace");
			System.setErr(new PrintStream(log, true));
			assertEquals("basic", get(new DownloadContext(), TestSupport.url(s, "/b")));
		} finally {
			System.setErr(err);
			System.clearProperty("cic.log.debug");
			proxyPrefs("none", 0);
			CredentialStore.INSTANCE.clear();
			proxy.stop(0);
			s.stop(0);
		}
		String out = log.toString();
		// Authorization headers must be logged masked, while the response body is logged as is.
		assertTrue(out.contains("[DEBUG] httpclient.wire.header: >> \"Authorization: ****** \""), out);
		assertTrue(out.contains("[DEBUG] httpclient.wire.header: >> \"Proxy-Authorization: ****** \""), out);
		assertTrue(out.contains("[DEBUG] httpclient.wire.content: << \"basic\""), out);
		assertTrue(out.contains("[DEBUG] org.apache.commons.httpclient.HttpMethodBase.trace: enter HttpMethodBase.execute"), out);
		// Neither the server nor the proxy credentials may appear in encoded form anywhere in the
		// output.
		assertFalse(out.contains("dTpw") || out.contains(Base64.getEncoder().encodeToString("pu:pp".getBytes())), out);
		assertTrue(CREATED.contains("httpclient.wire.header Logger httpclient.wire.header.trace"), CREATED::toString);
	}
}
