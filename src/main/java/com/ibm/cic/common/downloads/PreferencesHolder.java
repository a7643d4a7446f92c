package com.ibm.cic.common.downloads;

import com.ibm.cic.common.core.preferences.CicPreferenceManager;
import com.ibm.cic.common.core.preferences.ICicPreferenceConstants;

import java.util.Locale;

/**
 * The HTTP preferences, read through CicPreferenceManager at each call so that changes apply to the
 * next request.
 */
public class PreferencesHolder implements ICicPreferenceConstants {
	public static final PreferencesHolder INSTANCE= new PreferencesHolder();
	private static final int DEFAULT_TIMEOUT= 30;

	private PreferencesHolder() {
	}

	private static String get(String key) {
		return CicPreferenceManager.getInstance().getString(key, null);
	}

	/** The int value of key, or def when unset, not a number or negative. */
	private static int getInt(String key, int def) {
		String value= get(key);
		try {
			int n= value != null ? Integer.parseInt(value.trim()) : def;
			return n >= 0 ? n : def;
		}
		catch (NumberFormatException e) {
			return def;
		}
	}

	/** In seconds. */
	public int getConnectTimeout() {
		return getInt(HTTP_CONNECT_TIMEOUT.key(), DEFAULT_TIMEOUT);
	}

	/** In seconds. */
	public int getReadTimeout() {
		return getInt(HTTP_READ_TIMEOUT.key(), DEFAULT_TIMEOUT);
	}

	public boolean isHttpPreemptiveAuthenticationDisabled() {
		return Boolean.parseBoolean(get(HTTP_DISABLE_PREEMPTIVE_AUTHENTICATION.key()));
	}

	public boolean isGzipAcceptEncodingEnabled() {
		return Boolean.parseBoolean(get(HTTP_GZIP_ACCEPT_ENCODING.key()));
	}

	/**
	 * The proxy for scheme ("http", "https"): type none (the default), http or socks; the host
	 * (empty when unset) and the port (default 8080 for http, 1080 for socks).
	 */
	public ProxyInfo getProxyInfo(String scheme) {
		String typeName= get(PROXY_TYPE.key() + scheme);
		ProxyInfo.Type type= ProxyInfo.Type.NONE;
		if (typeName != null) {
			try {
				type= ProxyInfo.Type.valueOf(typeName.trim().toUpperCase(Locale.ENGLISH));
			}
			catch (IllegalArgumentException e) {
				// an unknown name means no proxy
			}
		}
		String host= get(PROXY_HOST.key() + scheme);
		int port= getInt(PROXY_PORT.key() + scheme, type == ProxyInfo.Type.SOCKS ? 1080 : 8080);
		return new ProxyInfo(type, host != null ? host.trim() : "", port); //$NON-NLS-1$
	}
}
