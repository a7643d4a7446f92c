package com.ibm.cic.common.transports.httpclient;

import com.ibm.cic.common.downloads.CredentialStore;
import com.ibm.cic.common.downloads.HostInfo;
import com.ibm.cic.common.downloads.RequestStatus;
import com.ibm.cic.common.logging.Trace;

import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScheme;
import org.apache.commons.httpclient.auth.CredentialsProvider;

/**
 * Answers HttpClient's requests for credentials from the CredentialStore. An ask that finds no
 * saved credentials is recorded as a cancel for the asking thread and host. Saved credentials are
 * handed out once per host and request, so that wrong ones end in a 401 or 407 instead of a loop.
 */
public class HttpCredentialsProvider implements CredentialsProvider {
	private static final Trace trace= new Trace("httpclient/credentials"); //$NON-NLS-1$

	public static final HttpCredentialsProvider INSTANCE= new HttpCredentialsProvider();

	private final Authenticator authenticator= new Authenticator();

	private HttpCredentialsProvider() {
	}

	public Authenticator getAuthenticator() {
		return authenticator;
	}

	/**
	 * NTCredentials for NTLM (a user "DOMAIN\\user" gives the domain; without a backslash the
	 * domain is empty), UsernamePasswordCredentials otherwise; null when there are none to give.
	 */
	public Credentials getCredentials(AuthScheme scheme, String host, int port, boolean proxy) {
		HostInfo hostInfo= new HostInfo(host, port);
		Authenticator.State state= authenticator.asked(hostInfo);
		PasswordAuthentication saved= CredentialStore.INSTANCE.getCredentials(host, port);
		if (saved == null) {
			state.canceled= true;
			trace.println("no credentials saved for {0} (proxy={1})", hostInfo, Boolean.valueOf(proxy)); //$NON-NLS-1$
			return null;
		}
		if (state.handedOut) {
			trace.println("credentials for {0} were refused in this request (proxy={1})", hostInfo, Boolean.valueOf(proxy)); //$NON-NLS-1$
			return null;
		}
		state.handedOut= true;
		trace.println("giving credentials for {0} ({1})", hostInfo, scheme.getSchemeName()); //$NON-NLS-1$
		String user= saved.getUserName();
		String password= new String(saved.getPassword());
		if ("ntlm".equalsIgnoreCase(scheme.getSchemeName())) { //$NON-NLS-1$
			int slash= user.indexOf('\\');
			String domain= slash < 0 ? "" : user.substring(0, slash); //$NON-NLS-1$
			return new NTCredentials(user.substring(slash + 1), password, localHostName(), domain);
		}
		return new UsernamePasswordCredentials(user, password);
	}

	private static String localHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		}
		catch (UnknownHostException e) {
			return ""; //$NON-NLS-1$
		}
	}

	/**
	 * Keeps, per thread, the hosts of the requests in progress and what happened when credentials
	 * were asked for them, and counts all asks.
	 */
	public static class Authenticator {
		static class State {
			boolean canceled;
			boolean handedOut;
		}

		private final AtomicInteger askedCount= new AtomicInteger();
		private final ThreadLocal<Map<HostInfo, State>> states= ThreadLocal.withInitial(HashMap::new);

		Authenticator() {
		}

		State asked(HostInfo hostInfo) {
			askedCount.incrementAndGet();
			return states.get().computeIfAbsent(hostInfo, h -> new State());
		}

		/** A request of this thread starts using the host: its state starts afresh. */
		public void addHostInfo(HostInfo hostInfo) {
			states.get().put(hostInfo, new State());
			trace.println("using {0}", hostInfo); //$NON-NLS-1$
		}

		/** A request of this thread is done with the host. */
		public void removeHostInfo(HostInfo hostInfo) {
			states.get().remove(hostInfo);
			trace.println("done with {0}", hostInfo); //$NON-NLS-1$
		}

		public void setResult(HostInfo hostInfo, RequestStatus status) {
			trace.println("result for {0}: {1}", hostInfo, status); //$NON-NLS-1$
		}

		/**
		 * Whether an ask for the host's credentials found none on this thread; reset clears it.
		 */
		public boolean checkThreadCanceled(HostInfo hostInfo, boolean reset) {
			State state= states.get().get(hostInfo);
			if (state == null || !state.canceled) {
				return false;
			}
			if (reset) {
				state.canceled= false;
			}
			return true;
		}

		public int getAskedCount() {
			return askedCount.get();
		}
	}
}
