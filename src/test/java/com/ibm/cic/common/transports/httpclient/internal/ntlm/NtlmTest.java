/*
 * Tests NTLM authentication through HttpClientDownloadHandler. An Ntlm handler wraps the JDK's
 * NTLM server to issue challenges and verify type 3 messages. fetch starts a loopback server, or
 * points the proxy properties at it, saves credentials for its host and port, and downloads
 * through a new handler. prefs chooses the NTLM kind and integrated option through system
 * properties and re-installs the preference provider, so tests reset it in finally. Other tests
 * feed crafted challenges from challenge straight into NTLMv1MessageGenerator, and check
 * NTLMCrypto outputs against fixed values.
 */
package com.ibm.cic.common.transports.httpclient.internal.ntlm;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IContributor;
import org.eclipse.osgi.util.NLS;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import com.ibm.cic.common.core.preferences.CicCommonSettings;
import com.ibm.cic.common.downloads.CredentialStore;
import com.ibm.cic.common.downloads.DownloadContext;
import com.ibm.cic.common.downloads.DownloadHandlerRequest.DownloadSinkRequest;
import com.ibm.cic.common.logging.Logger;
import com.ibm.cic.common.transports.httpclient.HttpClientDownloadHandler;
import com.ibm.cic.common.transports.httpclient.HttpClientDownloadHandler.HttpClientStatusException;
import com.ibm.cic.common.transports.httpclient.TestSupport;
import com.ibm.cic.common.transports.httpclient.internal.ntlm.CustomNTLMPrefsHook.IPreferenceProvider;
import com.ibm.cic.common.transports.httpclient.internal.ntlm.portable.Messages;
import com.ibm.cic.common.transports.httpclient.internal.ntlm.portable.NTLMCrypto;
import com.ibm.cic.common.transports.httpclient.internal.ntlm.portable.NTLMv1MessageGenerator;
import com.ibm.cic.common.transports.httpclient.ntlm.NTLMAuthGeneratorException;
import com.ibm.cic.common.transports.httpclient.ntlm.NTLMUserCredentials;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.security.ntlm.NTLMException;
import com.sun.security.ntlm.Server;

/**
 * NTLM end to end through HttpClientDownloadHandler, each message checked by the JDK's NTLM server
 * (its version string admits one response kind: "NTLM" plain v1 or LM, "NTLM2" v1 with extended
 * session security, "NTLMv2"), plus message decoding, error paths and MS-NLMP 4.2 values.
 */
class NtlmTest {
	/**
	 * The system property keys that prefs sets. The integrated key carries the current OS suffix.
	 */
	private static final String KIND = "http.ntlm.auth.kind", INTEGRATED = "http.ntlm.auth.enableIntegrated." + CicCommonSettings.getOs();
	/**
	 * Flag bits used as set or clear masks on a relayed challenge's negotiate flags.
	 */
	private static final int ESS = 0x80000, TARGET_INFO = 0x800000;
	/**
	 * An 8-byte value sent as the MsvAvTimestamp pair. kinds checks that the client echoes it in
	 * its NT response.
	 */
	private static final byte[] TIME = { 1, 2, 3, 4, 5, 6, 7, 8 };
	private static final HexFormat HEX = HexFormat.of();

	/** A server (or proxy) answering 401 (407) NTLM, re-laying the JDK's type 2 in the MS-NLMP layout. */
	static class Ntlm implements HttpHandler {
		final Server jdk;
		final boolean proxy;
		final int set, clear;
		final byte[] targetInfo;
		/**
		 * Keyed by the client's address and port, so each connection's type 3 is checked against
		 * the nonce its own type 2 carried.
		 */
		final Map<String, byte[]> nonces = new ConcurrentHashMap<>();
		final List<String> users = new CopyOnWriteArrayList<>();
		/**
		 * Volatile because they are written on the server thread and read by the test after fetch
		 * returns.
		 */
		volatile byte[] type3;
		volatile String uri;
		int requests;

		Ntlm(String version, boolean proxy, int set, int clear, byte[] targetInfo) throws Exception {
			this.jdk = new Server(version, "DOMAIN") {
				public char[] getPassword(String domain, String user) {
					users.add(domain + '\\' + user);
					return "password".toCharArray();
				}
			};
			this.proxy = proxy;
			this.set = set;
			this.clear = clear;
			this.targetInfo = targetInfo;
		}

		Ntlm(String version) throws Exception {
			this(version, false, 0, 0, new byte[0]);
		}

		public void handle(HttpExchange ex) throws IOException {
			ex.getRequestBody().readAllBytes();
			uri = ex.getRequestURI().toString();
			if (++requests > 30) {
				TestSupport.send(ex, 403, null); // bounds a client that loops
				return;
			}
			// A proxy reads Proxy-Authorization and answers 407 with Proxy-Authenticate; a plain
			// server uses Authorization, 401 and WWW-Authenticate.
			String auth = ex.getRequestHeaders().getFirst(proxy ? "Proxy-Authorization" : "Authorization"), key = ex.getRemoteAddress().toString(), challenge = "NTLM";
			try {
				if (auth != null && auth.startsWith("NTLM ")) {
					byte[] m = Base64.getDecoder().decode(auth.substring(5).trim());
					// Byte 8 is the low byte of the message type that follows the 8-byte
					// signature. A type 1 gets a fresh random nonce; anything else is treated as a
					// type 3.
					if (m[8] == 1) {
						byte[] nonce = new byte[8];
						new SecureRandom().nextBytes(nonce);
						nonces.put(key, nonce);
						challenge += ' ' + Base64.getEncoder().encodeToString(relay(jdk.type2(m, nonce), set, clear, targetInfo));
					} else {
						type3 = m;
						// Removing the nonce uses it once. A rejection throws NTLMException, and
						// the client gets a bare challenge again.
						jdk.verify(m, nonces.remove(key));
						TestSupport.send(ex, 200, "ok".getBytes());
						return;
					}
				}
			} catch (NTLMException e) {
				// rejected: challenge again
			}
			ex.getResponseHeaders().add(proxy ? "Proxy-Authenticate" : "WWW-Authenticate", challenge);
			TestSupport.send(ex, proxy ? 407 : 401, null);
		}
	}

	/** The JDK's 32-byte type 2 header gets Reserved and TargetInfoFields; flags set and cleared. */
	static byte[] relay(byte[] t2, int set, int clear, byte[] targetInfo) {
		// The copy is 16 bytes longer. Bytes 32 to 39 stay zero as Reserved, bytes 40 to 47 hold
		// the TargetInfo fields, and the JDK payload moves up by 16.
		ByteBuffer in = ByteBuffer.wrap(t2).order(ByteOrder.LITTLE_ENDIAN);
		ByteBuffer b = ByteBuffer.allocate(t2.length + 16 + targetInfo.length).order(ByteOrder.LITTLE_ENDIAN).put(t2, 0, 32);
		// The TargetName offset at 16 shifts by 16, e.g. 32 becomes 48. Flags at 20 are cleared
		// first and then set, since & binds tighter than |.
		b.putInt(16, in.getInt(16) + 16).putInt(20, in.getInt(20) & ~clear | set);
		// Length and max length both equal the target info size, placed after the shifted payload
		// at t2.length + 16.
		b.putShort(40, (short) targetInfo.length).putShort(42, (short) targetInfo.length).putInt(44, t2.length + 16);
		return b.position(48).put(t2, 32, t2.length - 32).put(targetInfo).array();
	}

	static byte[] challenge(byte[] nonce, int set, int clear, byte[] targetInfo) throws Exception {
		// A standalone type 2 built without a type 1, for feeding the generator directly.
		return relay(new Ntlm(null).jdk.type2(null, nonce), set, clear, targetInfo);
	}

	static byte[] av(int id, Object value) {
		// An AV pair is a 2-byte id, a 2-byte length and the value, all little-endian, with
		// strings in UTF-16LE. av(2, "DOMAIN") is 16 bytes with a length of 12.
		byte[] v = value instanceof String ? ((String) value).getBytes(StandardCharsets.UTF_16LE) : (byte[]) value;
		return ByteBuffer.allocate(4 + v.length).order(ByteOrder.LITTLE_ENDIAN).putShort((short) id).putShort((short) v.length).put(v).array();
	}

	static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			out.writeBytes(p);
		}
		return out.toByteArray();
	}

	/** The payload of the security buffer at offset at. */
	static byte[] field(byte[] m, int at) {
		ByteBuffer b = ByteBuffer.wrap(m).order(ByteOrder.LITTLE_ENDIAN);
		// A security buffer is a 2-byte length at at and a 4-byte offset at at+4. In a type 3,
		// offset 20 gives the NT challenge response.
		return Arrays.copyOfRange(m, b.getInt(at + 4), b.getInt(at + 4) + b.getShort(at));
	}

	/** Downloads through the handler from a new server (or through it as HTTP proxy). */
	static String fetch(Ntlm h, String password) throws Exception {
		HttpServer s = TestSupport.server(h);
		String port = String.valueOf(s.getAddress().getPort());
		if (h.proxy) {
			System.setProperty("proxy.type.http", "http");
			System.setProperty("proxy.host.http", "127.0.0.1");
			System.setProperty("proxy.port.http", port);
		}
		try {
			// The proxy case uses the same port, so the credentials also match the proxy.
			CredentialStore.INSTANCE.saveCredentials("127.0.0.1", s.getAddress().getPort(), "DOMAIN\\user", password);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Through the proxy, port 1 of the target is never contacted; the proxy receives the
			// absolute URI, as the proxy test checks.
			new HttpClientDownloadHandler().download(new DownloadSinkRequest(new DownloadContext(), h.proxy ? "http://127.0.0.1:1/f" : TestSupport.url(s, "/f"), out), null, new long[1]);
			return out.toString();
		} finally {
			s.stop(0);
			System.clearProperty("proxy.type.http");
		}
	}

	static void prefs(String kind, String integrated, boolean force) {
		set(KIND, kind);
		set(INTEGRATED, integrated);
		// Re-installs the default provider so the new property values are read; force is passed
		// through.
		CustomNTLMPrefsHook.setPreferenceProvider(CustomNTLMPrefsHook.defaultPreferenceProvider, force);
	}

	static void set(String key, String value) {
		// null clears the key, so prefs(null, null, ...) returns to the defaults.
		if (value == null) {
			System.clearProperty(key);
		} else {
			System.setProperty(key, value);
		}
	}

	static String stderr(Executable run) throws Throwable {
		PrintStream old = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(out, true));
		try {
			run.execute();
		} finally {
			System.setErr(old);
		}
		// Unlike err in the handler test, echoes the captured text to the real stderr.
		old.print(out);
		return out.toString();
	}

	@BeforeAll
	static void registry() throws IOException {
		TestSupport.registry();
	}

	@Test
	void kinds() throws Throwable {
		try {
			prefs(null, "false", false);
			Ntlm h = new Ntlm("NTLM2");
			assertEquals("ok", fetch(h, "password"));
			// One password lookup means exactly one type 3 was verified.
			assertEquals(List.of("DOMAIN\\user"), h.users);
			// A v1 server with extended session security cleared in the challenge still
			// authenticates.
			assertEquals("ok", fetch(new Ntlm("NTLM", false, 0, ESS, new byte[0]), "password"));
			// An unknown kind logs the unexpected-value message, and the next fetch still
			// succeeds.
			assertTrue(stderr(() -> prefs("bogus", "false", false)).contains(NLS.bind(Messages.CustomNTLM_unexpectedNTLMpreferenceValue, KIND)));
			assertEquals("ok", fetch(new Ntlm("NTLM2"), "password"));

			prefs("NTLMv2", "false", false);
			// The challenge carries target info with a domain, TIME and an end pair. Bytes 24 to
			// 31 of the client's NT response must equal TIME.
			h = new Ntlm("NTLMv2", false, TARGET_INFO, 0, concat(av(2, "DOMAIN"), av(7, TIME), av(0, "")));
			assertEquals("ok", fetch(h, "password"));
			assertArrayEquals(TIME, Arrays.copyOfRange(field(h.type3, 20), 24, 32));
			h = new Ntlm("NTLMv2");
			assertEquals("ok", fetch(h, "password"));
			// Without a timestamp pair the client uses its own clock. Milliseconds times 10000
			// give 100-nanosecond units, and 6_000_000_000 of them is 600 seconds of tolerance.
			long now = (System.currentTimeMillis() + 11644473600000L) * 10000;
			long sent = ByteBuffer.wrap(field(h.type3, 20), 24, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
			assertTrue(Math.abs(now - sent) < 6_000_000_000L, sent + " vs " + now);

			prefs("LM", "false", false);
			h = new Ntlm("LM");
			assertEquals("ok", fetch(h, "password"));
			// In LM mode the NT response is empty.
			assertEquals(0, field(h.type3, 20).length);

			prefs(null, "false", false);
			Ntlm wrong = new Ntlm(null);
			// A wrong password is rejected and re-challenged, and the client ends with 401 after a
			// single password lookup.
			assertEquals(401, assertThrows(HttpClientStatusException.class, () -> fetch(wrong, "wrong")).getHttpStatusCode());
			assertEquals(List.of("DOMAIN\\user"), wrong.users);
		} finally {
			prefs(null, null, false);
		}
	}

	@Test
	void proxy() throws Exception {
		Ntlm p = new Ntlm("NTLM2", true, 0, 0, new byte[0]);
		assertEquals("ok", fetch(p, "password"));
		assertEquals("http://127.0.0.1:1/f", p.uri);
		assertEquals(List.of("DOMAIN\\user"), p.users);
	}

	@Test
	void integrated() throws Throwable {
		IContributor c = TestSupport.contributeIntegrated("stubs/integrated-ntlm.xml");
		Path xml = Files.createTempFile("ntlm", ".xml");
		try {
			prefs(null, null, false);
			assertEquals("ok", fetch(new Ntlm("NTLMv2"), "password"));
			prefs(null, "false", false);
			assertEquals("ok", fetch(new Ntlm("NTLM2"), "password"));
			TestSupport.remove(c);
			// Removal can reach the extension asynchronously, so this polls up to 50 times 100 ms
			// until the factory is gone.
			for (int i = 0; i < 50 && NtlmAuthGeneratorExtension.INSTANCE.getFactory(false) != null; i++) {
				Thread.sleep(100);
			}
			assertNull(NtlmAuthGeneratorExtension.INSTANCE.getFactory(false));
			prefs("NTLMv2", null, false);
			assertEquals("ok", fetch(new Ntlm("NTLMv2"), "password"));

			Files.writeString(xml, "<plugin><extension point=\"com.ibm.cic.common.transports.httpclient.ntlmAuthGenerator\">" //
					+ "<ntlmAuthGeneratorFactory class=\"no.such.Factory\"/></extension></plugin>");
			// A contribution naming a class that does not exist. The forced re-install inside
			// stderr is what tries to load it.
			c = TestSupport.contributeIntegrated(xml.toString());
			String err = stderr(() -> {
				prefs(null, null, true);
				assertThrows(HttpClientStatusException.class, () -> fetch(new Ntlm(null), "password"));
			});
			// Captures the number after '#' in the error line; the failure message must be bound
			// with that same number.
			Matcher m = Pattern.compile("\\[ERROR\\] " + Pattern.quote(CustomNTLM.class.getName()) + ": #(\\d+) ").matcher(err);
			assertTrue(m.find(), err);
			assertTrue(err.contains(NLS.bind(Messages.NTLMIntegrated_loadingIntegratedNTLMAuthenticationFailes, m.group(1))), err);
		} finally {
			TestSupport.remove(c);
			Files.delete(xml);
			// Forced, so the default provider is back in effect after the contribution is removed.
			prefs(null, null, true);
		}
	}

	@Test
	void preferenceProvider() throws Exception {
		Map<String, String> p = new HashMap<>(Map.of(KIND, "NTLMv2", INTEGRATED, "false"));
		IPreferenceProvider provider = new IPreferenceProvider() {
			public String getString(String key, String def) {
				return p.getOrDefault(key, def);
			}

			public boolean getBoolean(String key, boolean def) {
				// A missing key falls back to def, as the default provider would for an unset
				// property.
				return p.containsKey(key) ? Boolean.parseBoolean(p.get(key)) : def;
			}
		};
		IContributor c = TestSupport.contributeIntegrated("stubs/integrated-ntlm.xml");
		try {
			// Installs without force; the v2 server accepts the result.
			CustomNTLMPrefsHook.setPreferenceProvider(provider);
			assertEquals("ok", fetch(new Ntlm("NTLMv2"), "password"));
			p.put(KIND, "LM");
			p.remove(INTEGRATED);
			// LM kind with integrated unset, re-installed without force; a v2 server still accepts
			// the result.
			CustomNTLMPrefsHook.setPreferenceProvider(provider);
			assertEquals("ok", fetch(new Ntlm("NTLMv2"), "password"));
			TestSupport.remove(c);
			CustomNTLMPrefsHook.setPreferenceProvider(provider);
			assertEquals("ok", fetch(new Ntlm("NTLMv2"), "password"));
			// Forced, so LM takes effect: the empty NT response proves an LM answer.
			CustomNTLMPrefsHook.setPreferenceProvider(provider, true);
			Ntlm lm = new Ntlm("LM");
			assertEquals("ok", fetch(lm, "password"));
			assertEquals(0, field(lm.type3, 20).length);
		} finally {
			TestSupport.remove(c);
			CustomNTLMPrefsHook.setPreferenceProvider(CustomNTLMPrefsHook.defaultPreferenceProvider, true);
		}
	}

	@Test
	void decodeAndLog() throws Throwable {
		// Turns on debug logging for CustomNTLM so each message is decoded to stderr.
		System.setProperty(Logger.DEBUG_PROPERTY, CustomNTLM.class.getName());
		try {
			prefs("LM", "false", false);
			String err = stderr(() -> assertEquals("ok", fetch(new Ntlm("LM", false, TARGET_INFO, 0, concat(av(2, "DOMAIN"), av(7, TIME), av(0, ""))), "password")));
			// Each fragment must appear prefixed with "NTLM ".
			for (String s : new String[] { "type 1 message: decoded type 1", "type 2 message: decoded type 2", "type 3 message: decoded type 3",
					"type 2 flags: 0x00890205 [UNICODE, REQUEST_TARGET, NTLM, TARGET_TYPE_DOMAIN, EXTENDED_SESSIONSECURITY, TARGET_INFO]",
					"type 2 TargetName: DOMAIN [44004f004d00410049004e00]", "type 2 TargetInfo MsvAvNbDomainName 'DOMAIN'",
					"type 2 TargetInfo MsvAvTimestamp [0102030405060708]", "type 2 TargetInfo MsvAvEol []", "type 3 UserName: USER",
					"type 3 DomainName: DOMAIN", "type 3 LmChallengeResponse: 24 bytes" }) {
				assertTrue(err.contains("NTLM " + s), s);
			}
		} finally {
			System.clearProperty(Logger.DEBUG_PROPERTY);
			prefs(null, null, false);
		}
	}

	@Test
	void challengeErrors() throws Throwable {
		// Calls the generator directly, with no HTTP involved.
		NTLMv1MessageGenerator g = new NTLMv1MessageGenerator(new NTLMUserCredentials("Domain", "User", null, "Password"), null);
		// A valid challenge with a zero nonce; the cases below each corrupt one part of it.
		byte[] ok = challenge(new byte[8], TARGET_INFO, 0, concat(av(2, "DOMAIN"), av(0, "")));
		bad(g, g.genType1Message(), NLS.bind(Messages.ChallengeMessage_unexpectedMessageType, 1));
		// Cut to 40 bytes. Only the bound message text before ": " is compared.
		bad(g, Arrays.copyOf(ok, 40), NLS.bind(Messages.ChallengeMessage_exceptionDecodingChallenge, 40, 20).replaceAll(": .*", ""));
		bad(g, patch(ok, 0, 'X'), "signature");
		// Byte 13 is the high byte of the 2-byte TargetName length at 12, so 0x80 makes it
		// negative: ok[12] minus 32768.
		bad(g, patch(ok, 13, 0x80), NLS.bind(Messages.DecodeBytes_negativeLengthInvalid, ok[12] - 32768));
		// Byte 19 is the high byte of the offset at 16, so 0x80 sets its sign bit.
		bad(g, patch(ok, 19, 0x80), NLS.bind(Messages.DecodeBytes_negativeOffsetInvalid, ByteBuffer.wrap(ok, 16, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() | 0x80000000));
		// A 3-byte value is an odd length and so not valid UTF-16; the error reports the raw bytes
		// in hex.
		bad(g, challenge(new byte[8], TARGET_INFO, 0, concat(av(2, "abc".getBytes()), av(0, ""))),
				NLS.bind(Messages.TargetInfo_AVPairNotValidUnicode, new Object[] { "MsvAvNbDomainName", 2, "616263" }));
		// An unknown id 0x55 (85) and an end pair of length 3 are only logged: genType3Message
		// still returns a message.
		String err = stderr(() -> assertNotNull(g.genType3Message(challenge(new byte[8], TARGET_INFO, 0, concat(av(0x55, new byte[2]), av(0, new byte[3]))))));
		assertTrue(err.contains(NLS.bind(Messages.TargetInfo_foundUnknownAVPair, 85)), err);
		assertTrue(err.contains(NLS.bind(Messages.TargetInfo_MsvEOLwithBadLen, 3)), err);
	}

	static byte[] patch(byte[] m, int at, int value) {
		// Cloned so ok stays intact for later cases.
		byte[] b = m.clone();
		b[at] = (byte) value;
		return b;
	}

	static void bad(NTLMv1MessageGenerator g, byte[] challenge, String text) {
		String msg = assertThrows(NTLMAuthGeneratorException.class, () -> g.genType3Message(challenge)).getMessage();
		assertTrue(msg.startsWith(NLS.bind(Messages.AbstractNTLMMessageGenerator_cantDecodeChallenge, "")) && msg.contains(text), msg);
	}

	@Test
	void msNlmpValues() throws Exception {
		// Fixed credentials and a fixed server challenge, so the expected hex results never vary.
		byte[] server = HEX.parseHex("0123456789abcdef"), v2 = NTLMCrypto.NTOWFv2("Password", "User", "Domain");
		assertEquals("a46ecfd7d3e5be03630ec990b6f5164d", HEX.formatHex(NTLMCrypto.NTOWFv1("Password")));
		assertEquals("0c868a403bfd7a93a3001ef22ef02e3f", HEX.formatHex(v2));
		// With extended session security cleared, the v1 NT response is 24 bytes.
		byte[] t3 = new NTLMv1MessageGenerator(new NTLMUserCredentials("Domain", "User", null, "Password"), null).genType3Message(challenge(server, 0, ESS, new byte[0]));
		assertEquals("67c43011f30298a2ad35ece64f16331c44bdbed927841f94", HEX.formatHex(field(t3, 20)));
		byte[] targetInfo = concat(av(2, "Domain"), av(1, "Server"), av(0, ""));
		// A zero time and a client challenge of all 0xaa bytes; only the first 16 bytes of the
		// response are compared.
		byte[] nt = NTLMCrypto.v2NtChallengeResponse(v2, new byte[8], targetInfo, server, HEX.parseHex("aaaaaaaaaaaaaaaa"));
		assertEquals("68cd0ab851e51c96aabc927bebef6a1c", HEX.formatHex(nt, 0, 16));
	}
}
