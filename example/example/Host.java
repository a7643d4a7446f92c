/*
 * Parses a command line, prepares the download environment and runs one request through the HTTP
 * download handler. main calls run, which first checks the command's argument count and shape and
 * returns false without any network work if they do not fit. Otherwise setUp builds and installs
 * the extension registry and saves credentials, then one handler and one DownloadContext are
 * created. Every command shares that context, whose Events listener writes request events to
 * standard error so that standard output carries only the content or result.
 */
package example;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Arrays;

import org.apache.commons.httpclient.NameValuePair;
import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;

import com.ibm.cic.common.downloads.ByteRange;
import com.ibm.cic.common.downloads.CredentialStore;
import com.ibm.cic.common.downloads.DownloadContext;
import com.ibm.cic.common.downloads.DownloadHandlerRequest;
import com.ibm.cic.common.downloads.DownloadProperties;
import com.ibm.cic.common.downloads.IContentInfo;
import com.ibm.cic.common.downloads.IDownloadListener;
import com.ibm.cic.common.downloads.PreferencesHolder;
import com.ibm.cic.common.downloads.ProxyInfo;
import com.ibm.cic.common.transports.httpclient.HttpClientDownloadHandler;
import com.ibm.cic.common.transports.httpclient.HttpMultiClientDownloadHandler;

/**
 * Plays the host program: sets the extension registry, saves the credentials, creates the handler
 * and runs the one command its arguments name. Settings are system properties (see the README).
 */
@SuppressWarnings("nls")
public final class Host {
	/**
	 * Printed to standard error whenever run rejects the arguments.
	 */
	private static final String USAGE = "usage: get URL FILE | cat URL | open URL [FIRST-LAST] | exists URL | info URL"
			+ " | post URL name=value... | post-file URL FILE\n"
			+ "  -Dexample.user=[DOMAIN\\]user -Dexample.password=... -Dexample.multi=true -Dexample.integrated=true";
	/**
	 * The same object is passed as the registry's master token and with each addContribution call.
	 */
	private static final Object TOKEN = new Object();

	private Host() {
	}

	/**
	 * Exit status is 0 on success, 2 for bad arguments and 1 for any exception; System.exit is
	 * called only for a non-zero status, after standard output is flushed.
	 */
	public static void main(String[] args) {
		int status = 0;
		try {
			if (!run(args)) {
				System.err.println(USAGE);
				status = 2;
			}
		} catch (Exception e) {
			// Only the exception's class and message are printed, with no stack trace.
			System.err.println(e.getClass().getName() + ": " + e.getMessage());
			status = 1;
		}
		System.out.flush();
		if (status != 0) {
			System.exit(status);
		}
	}

	private static boolean run(String[] a) throws Exception {
		int n = a.length;
		// With fewer than two arguments the command becomes the empty string, which falls to the
		// default case and is rejected.
		String cmd = n < 2 ? "" : a[0];
		boolean ok = switch (cmd) {
			case "get", "post-file" -> n == 3;
			case "cat", "exists", "info" -> n == 2;
			// A range argument must be digits, a dash and optional digits, such as "100-199" or
			// "100-".
			case "open" -> n == 2 || n == 3 && a[2].matches("\\d+-\\d*");
			// Each pair needs an '=' past its first character, so "=x" is rejected and "a=" passes
			// with an empty value; "post URL" with no pairs also passes.
			case "post" -> Arrays.stream(a, 2, n).allMatch(p -> p.indexOf('=') > 0);
			default -> false;
		};
		if (!ok) {
			return false;
		}
		String url = a[1];
		// Registry and credentials are in place before the handler is created and any request is
		// sent.
		setUp(url);
		HttpClientDownloadHandler handler = Boolean.getBoolean("example.multi") ? new HttpMultiClientDownloadHandler()
				: new HttpClientDownloadHandler();
		DownloadContext ctx = new DownloadContext();
		ctx.addDownloadListener(new Events());
		switch (cmd) {
			case "get" -> {
				// One-slot array that receives the number of bytes written to the file.
				long[] count = new long[1];
				handler.download(new DownloadHandlerRequest.DownloadRequest(ctx, url, new File(a[2])), null, count);
				System.out.println(count[0]);
			}
			case "cat" -> handler.download(new DownloadHandlerRequest.DownloadSinkRequest(ctx, url, System.out), null, null);
			case "open" -> {
				IContentInfo[] info = new IContentInfo[1];
				// Two arguments open the whole content; three open only the parsed range and read
				// its input stream, and either stream is closed after copying.
				try (InputStream in = n == 2 ? handler.openStream(new DownloadHandlerRequest.OpenStreamRequest(ctx, url), null, info)
						: handler.openStreamAtRange(DownloadHandlerRequest.FACTORY.createOpenStreamForRange(ctx, url, range(a[2])), null, info)
								.getInputStream()) {
					in.transferTo(System.out);
				}
			}
			case "exists" -> System.out.println(handler.exists(new DownloadHandlerRequest.ExistsRequest(ctx, url)));
			case "info" -> {
				DownloadProperties p = handler.queryProperties(new DownloadHandlerRequest.QueryContentInfoRequest(ctx, url));
				// A last-modified value of 0 is printed as "unknown"; any other value is printed
				// as an instant.
				long modified = p.getLastModified();
				System.out.println("size " + p.getContentInfo().getSize() + ", last modified "
						+ (modified == 0 ? "unknown" : Instant.ofEpochMilli(modified)));
			}
			// Each pair is split at its first '=', so "a=b=c" sends name "a" with value "b=c".
			case "post" -> print(handler.sendPostMessage(ctx, url, Arrays.stream(a, 2, n)
					.map(p -> new NameValuePair(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1))).toArray(NameValuePair[]::new)));
			case "post-file" -> {
				try (InputStream in = new FileInputStream(a[2])) {
					print(handler.sendPostMessage(ctx, url, in));
				}
			}
		}
		return true;
	}

	/** The host's part: the registry with this plug-in (and the stubs when asked), and the credentials. */
	private static void setUp(String url) throws Exception {
		// New registry with no storage strategy, TOKEN as master token and no user token.
		IExtensionRegistry registry = RegistryFactory.createRegistry(null, TOKEN, null);
		RegistryFactory.setDefaultRegistryProvider(() -> registry);
		try (InputStream in = Host.class.getResourceAsStream("/plugin.xml")) {
			registry.addContribution(in, ContributorFactorySimple.createContributor("com.ibm.cic.common.transports.httpclient"), false, null, null, TOKEN);
		}
		// Adds the stub contributions only when example.integrated is "true"; the file is read
		// from a path relative to the working directory.
		if (Boolean.getBoolean("example.integrated")) {
			try (InputStream in = new FileInputStream("stubs/integrated-ntlm.xml")) {
				registry.addContribution(in, ContributorFactorySimple.createContributor("integrated.ntlm.stubs"), false, null, null, TOKEN);
			}
		}
		String user = System.getProperty("example.user");
		if (user != null) {
			URI uri = new URI(url);
			int port = uri.getPort() != -1 ? uri.getPort() : uri.toURL().getDefaultPort();
			String password = System.getProperty("example.password", "");
			CredentialStore.INSTANCE.saveCredentials(uri.getHost(), port, user, password);
			// The same user and password are also saved for the scheme's proxy, but only when it
			// is not SOCKS, not "no proxy" and has a non-empty host.
			ProxyInfo proxy = PreferencesHolder.INSTANCE.getProxyInfo(uri.getScheme());
			if (!proxy.isNoProxy() && !proxy.useSocks() && !proxy.getHost().isEmpty()) {
				CredentialStore.INSTANCE.saveCredentials(proxy.getHost(), proxy.getPort(), user, password);
			}
		}
	}

	/** FIRST-LAST (inclusive) or FIRST- (to the end). */
	private static ByteRange range(String s) {
		int dash = s.indexOf('-');
		long first = Long.parseLong(s.substring(0, dash));
		// Turns the inclusive last byte into an exclusive end: "100-199" gives [100, 200) and
		// "100-" gives an end of -1, up to the content's end.
		return ByteRange.remainingRange(first, dash == s.length() - 1 ? -1 : Long.parseLong(s.substring(dash + 1)) + 1);
	}

	/** Prints and deletes a POST's response file. */
	private static void print(File response) throws Exception {
		try {
			Files.copy(response.toPath(), System.out);
		} finally {
			// The response file is deleted even when copying it fails.
			response.delete();
		}
	}

	/** Prints each download event to standard error, one line each. */
	private static final class Events implements IDownloadListener {
		private static void event(String name, Access access, Object more) {
			// Lines read "event NAME: ACCESS", followed by the extra detail when there is one.
			System.err.println("event " + name + ": " + access + (more != null ? " " + more : ""));
		}

		public void beforeSendRequest(Access access) {
			event("beforeSendRequest", access, null);
		}

		public void receivedUnauthorizedResponse(Access access) {
			event("receivedUnauthorizedResponse", access, null);
		}

		public void receivedResponse(Access access, Object statusLine) {
			event("receivedResponse", access, statusLine);
		}

		public void sendRequestCanceled(Access access) {
			event("sendRequestCanceled", access, null);
		}

		public void sendRequestException(Access access, Exception e) {
			event("sendRequestException", access, e);
		}

		public void progress(Access access, long bytesSoFar, long totalOrMinusOne) {
			// Progress is printed as "bytesSoFar/total", e.g. "4096/10000".
			event("progress", access, bytesSoFar + "/" + totalOrMinusOne);
		}
	}
}
