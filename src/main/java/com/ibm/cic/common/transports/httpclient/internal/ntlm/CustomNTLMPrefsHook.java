/*
 * Holds the preference source that the NTLM setup reads, by default the shared preference manager.
 * Setting a new source reruns CustomNTLM.init on the shared download client, so its values take
 * effect at once.
 */
package com.ibm.cic.common.transports.httpclient.internal.ntlm;

import com.ibm.cic.common.core.preferences.CicPreferenceManager;
import com.ibm.cic.common.transports.httpclient.HttpClientDownloadHandler;

/**
 * Holds the preference provider used to configure NTLM authentication.
 */
public class CustomNTLMPrefsHook {

	public interface IPreferenceProvider {

		String getString(String key, String defaultValue);

		boolean getBoolean(String key, boolean defaultValue);
	}

	public static IPreferenceProvider defaultPreferenceProvider = new IPreferenceProvider() {
		public String getString(String key, String defaultValue) {
			return CicPreferenceManager.getInstance().getString(key, defaultValue);
		}

		// Booleans are stored as strings: only "true", in any case, gives true; any other stored
		// text gives false, and only a missing key yields the default.
		public boolean getBoolean(String key, boolean defaultValue) {
			String string = CicPreferenceManager.getInstance().getString(key, null);
			if (string != null) {
				return string.equalsIgnoreCase("true"); //$NON-NLS-1$
			}
			return defaultValue;
		}
	};

	/**
	 * Static and unsynchronized; read by both CustomNTLM.init and NTLMIntegrated.init.
	 */
	private static IPreferenceProvider prefProvider = defaultPreferenceProvider;	

	public static IPreferenceProvider getPreferenceProvider() {
		return prefProvider;
	}

	/**
	 * forceProviderReinit makes NTLMIntegrated rebuild even when the integrated preference is
	 * unchanged; the one-argument form passes false.
	 */
	public static void setPreferenceProvider(IPreferenceProvider provider, boolean forceProviderReinit) {
		prefProvider = provider;
		CustomNTLM.init(HttpClientDownloadHandler.getHttpClient(), forceProviderReinit);
	}
	
	public static void setPreferenceProvider(IPreferenceProvider provider) {
		prefProvider = provider;
		CustomNTLM.init(HttpClientDownloadHandler.getHttpClient(), false);
	}

}
