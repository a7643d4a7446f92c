package com.ibm.cic.common.core.preferences;

/**
 * Preference keys, read as system properties through {@link CicPreferenceManager}.
 */
public interface ICicPreferenceConstants {

	/**
	 * A preference, named by its key.
	 */
	final class Preference {
		private final String key;

		public Preference(String key) {
			this.key = key;
		}

		public String key() {
			return key;
		}
	}

	/** NTLM kind: LM, NTLM (v1) or NTLMv2. */
	Preference HTTP_NTLM_AUTH_KIND = new Preference("http.ntlm.auth.kind"); //$NON-NLS-1$
	/** Connect timeout in seconds. */
	Preference HTTP_CONNECT_TIMEOUT = new Preference("http.connectTimeout"); //$NON-NLS-1$
	/** Read timeout in seconds. */
	Preference HTTP_READ_TIMEOUT = new Preference("http.readTimeout"); //$NON-NLS-1$
	/** "true" to ask for gzip content encoding. */
	Preference HTTP_GZIP_ACCEPT_ENCODING = new Preference("http.gzipAcceptEncoding"); //$NON-NLS-1$
	/** "true" to disable preemptive authentication. */
	Preference HTTP_DISABLE_PREEMPTIVE_AUTHENTICATION = new Preference("http.disablePreemptiveAuthentication"); //$NON-NLS-1$
	/** Prefix; with the scheme appended (e.g. "proxy.type.http"): none, http or socks. */
	Preference PROXY_TYPE = new Preference("proxy.type."); //$NON-NLS-1$
	/** Prefix; with the scheme appended: the proxy host. */
	Preference PROXY_HOST = new Preference("proxy.host."); //$NON-NLS-1$
	/** Prefix; with the scheme appended: the proxy port. */
	Preference PROXY_PORT = new Preference("proxy.port."); //$NON-NLS-1$
}
