package com.ibm.cic.common.downloads;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;

public final class DownloadHandlerDefaultRetryLevel {
	private DownloadHandlerDefaultRetryLevel() {
	}

	/**
	 * True when the SSL failure comes from security (handshake, peer, key, protocol, or a certificate or other
	 * security failure in its causes), which a retry can't fix.
	 */
	public static boolean isSSLSecurityException(SSLException e) {
		if (e instanceof SSLHandshakeException || e instanceof SSLPeerUnverifiedException
				|| e instanceof SSLKeyException || e instanceof SSLProtocolException) {
			return true;
		}
		for (Throwable t = e.getCause(); t != null; t = t.getCause()) {
			if (t instanceof GeneralSecurityException) {
				return true;
			}
		}
		return false;
	}
}
