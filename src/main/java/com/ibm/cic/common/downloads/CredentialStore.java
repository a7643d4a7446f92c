package com.ibm.cic.common.downloads;

import java.net.PasswordAuthentication;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The credentials the host program saves, one user and password per host and port. Host names are
 * compared without case.
 */
public class CredentialStore {
	public static final CredentialStore INSTANCE= new CredentialStore();

	/**
	 * Told when the store is cleared, so that credentials cached elsewhere are dropped too.
	 */
	public interface ICredentialStoreListener {
		void clearCachedCredentials();

		/** Whether credentials are cached by the listener. */
		boolean isAnyCredentialSaved();
	}

	private final Map<String, PasswordAuthentication> credentials= new ConcurrentHashMap<String, PasswordAuthentication>();
	private final List<ICredentialStoreListener> listeners= new CopyOnWriteArrayList<ICredentialStoreListener>();

	private CredentialStore() {
	}

	private static String key(String host, int port) {
		return host.toLowerCase(Locale.ENGLISH) + ':' + port;
	}

	public void saveCredentials(String host, int port, String user, String password) {
		credentials.put(key(host, port), new PasswordAuthentication(user, password.toCharArray()));
	}

	/** The saved credentials for host and port, null when none. */
	public PasswordAuthentication getCredentials(String host, int port) {
		return credentials.get(key(host, port));
	}

	/** Forgets all credentials and tells each listener to clear its cached ones. */
	public void clear() {
		credentials.clear();
		for (ICredentialStoreListener listener : listeners) {
			listener.clearCachedCredentials();
		}
	}

	public boolean isAnyCredentialSaved() {
		if (!credentials.isEmpty()) {
			return true;
		}
		for (ICredentialStoreListener listener : listeners) {
			if (listener.isAnyCredentialSaved()) {
				return true;
			}
		}
		return false;
	}

	public void addCredentialStoreListener(ICredentialStoreListener listener) {
		listeners.add(listener);
	}
}
