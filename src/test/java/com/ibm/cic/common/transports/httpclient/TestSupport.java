package com.ibm.cic.common.transports.httpclient;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IContributor;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Plays the host's part for the tests: one extension registry for the JVM, holding this plug-in's
 * plugin.xml, and local HTTP servers on 127.0.0.1.
 */
public final class TestSupport {
	private static final Object TOKEN = new Object();
	private static IExtensionRegistry registry;

	private TestSupport() {
	}

	/** Sets the default registry once; call it before HttpClientDownloadHandler is loaded. */
	public static synchronized IExtensionRegistry registry() throws IOException {
		if (registry == null) {
			registry = RegistryFactory.createRegistry(null, TOKEN, null);
			try {
				RegistryFactory.setDefaultRegistryProvider(() -> registry);
			} catch (org.eclipse.core.runtime.CoreException e) {
				throw new IOException(e);
			}
			try (InputStream in = TestSupport.class.getResourceAsStream("/plugin.xml")) { //$NON-NLS-1$
				contribute(in, "com.ibm.cic.common.transports.httpclient"); //$NON-NLS-1$
			}
		}
		return registry;
	}

	/** Adds the stubs' integrated NTLM contribution; returns its contributor. */
	public static IContributor contributeIntegrated(String file) throws IOException {
		registry();
		try (InputStream in = new FileInputStream(file)) {
			return contribute(in, "integrated.ntlm." + System.nanoTime()); //$NON-NLS-1$
		}
	}

	private static IContributor contribute(InputStream in, String name) {
		IContributor contributor = ContributorFactorySimple.createContributor(name);
		registry.addContribution(in, contributor, false, null, null, TOKEN);
		return contributor;
	}

	/** Removes every extension of a contributor. */
	public static void remove(IContributor contributor) {
		for (org.eclipse.core.runtime.IExtension ext : registry.getExtensions(contributor)) {
			registry.removeExtension(ext, TOKEN);
		}
	}

	public static HttpServer server(HttpHandler handler) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0); //$NON-NLS-1$
		server.createContext("/", handler); //$NON-NLS-1$
		server.start();
		return server;
	}

	public static String url(HttpServer server, String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path; //$NON-NLS-1$
	}

	public static void send(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body == null ? -1 : body.length);
		if (body != null) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
		ex.close();
	}
}
