package com.ibm.cic.common.core.preferences;

/**
 * Preferences, read as system properties.
 */
public class CicPreferenceManager {
	private static final CicPreferenceManager INSTANCE = new CicPreferenceManager();

	private CicPreferenceManager() {
	}

	public static CicPreferenceManager getInstance() {
		return INSTANCE;
	}

	/**
	 * The value of the system property key, or def when unset.
	 */
	public String getString(String key, String def) {
		return System.getProperty(key, def);
	}
}
