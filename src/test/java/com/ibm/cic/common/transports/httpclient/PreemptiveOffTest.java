/*
 * Checks that either the option property or the preference property makes the handler's shared
 * HttpClient start with preemptive authentication off, and logs an INFO line saying so. Each
 * subclass sets its property in a static initializer, which runs before its inherited test method.
 * Stderr is captured around the first getHttpClient call so the log line can be found.
 */
package com.ibm.cic.common.transports.httpclient;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/** Item 10: the user option or the preference turns preemptive authentication off at class load. */
abstract class PreemptiveOffTest {
	@Test
	void turnedOffAndLogged() throws Exception {
		TestSupport.registry();
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Auto-flush, so the log text is in log once stderr is restored.
		System.setErr(new PrintStream(log, true));
		try {
			assertFalse(HttpClientDownloadHandler.getHttpClient().getParams().isAuthenticationPreemptive());
		} finally {
			System.setErr(err);
		}
		assertTrue(log.toString().contains("[INFO] downloads/debug: Preemptive HTTP authentication is disabled by configuration."), log::toString);
	}
}

class PreemptiveOffByOptionTest extends PreemptiveOffTest {
	static {
		System.setProperty("cic.http.disablePreemptiveAuthentication", "true");
	}
}

class PreemptiveOffByPreferenceTest extends PreemptiveOffTest {
	static {
		System.setProperty("http.disablePreemptiveAuthentication", "true");
	}
}
