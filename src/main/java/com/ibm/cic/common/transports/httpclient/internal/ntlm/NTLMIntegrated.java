/*
 * Wraps the integrated NTLM provider loaded from the extension registry, chosen by a per-OS
 * boolean preference that defaults to true. Each instance loads the factory once, in its
 * constructor, keeping either the factory or the number of the error entry logged if loading
 * threw. init reuses the previous instance unless it is the first call, a reinit is forced, or the
 * preference differs from previous.isEnabled().
 */
package com.ibm.cic.common.transports.httpclient.internal.ntlm;

import com.ibm.cic.common.core.model.internal.NLS;
import com.ibm.cic.common.core.preferences.CicCommonSettings;
import com.ibm.cic.common.core.preferences.ICicPreferenceConstants;
import com.ibm.cic.common.logging.LogEntry;
import com.ibm.cic.common.logging.Logger;
import com.ibm.cic.common.transports.httpclient.internal.ntlm.portable.Messages;
import com.ibm.cic.common.transports.httpclient.ntlm.INTLMAuthGenerator;
import com.ibm.cic.common.transports.httpclient.ntlm.INTLMAuthGeneratorFactory;
import com.ibm.cic.common.transports.httpclient.ntlm.NTLMAuthGeneratorException;
import com.ibm.cic.common.transports.httpclient.ntlm.NTLMUserCredentials;

import org.apache.commons.httpclient.HttpClient;
import org.eclipse.core.runtime.CoreException;

public class NTLMIntegrated implements ICicPreferenceConstants{
	public static final Logger log = CustomNTLM.log;

	private INTLMAuthGeneratorFactory ntlmAuthFactory = null;
	/**
	 * Number of the logged error entry when loading failed; shown in the exception from
	 * newNTLMMessageGenerator.
	 */
	private Integer failedLogEntry = null;
	
	public NTLMIntegrated(HttpClient httpClient, boolean enabled) {
	
		if (!enabled)
	    	return;
	    
	 	try {
	 		// Passing true rereads the registry on every construction, so a provider added since
	 		// the last read is found.
	 		ntlmAuthFactory = NtlmAuthGeneratorExtension.INSTANCE.getFactory(true);
    		// A null factory with no error means no provider is registered, which leaves this
    		// instance disabled.
    		if (ntlmAuthFactory != null) {
	    		log.info(Messages.NTLMIntegrated_usingIntegratedNTLMAuthentication);
    		}
	
	    } catch (CoreException e) {
	    		LogEntry logEntry = log.error(e.getStatus());
	    		failedLogEntry = new Integer(logEntry.getNum());
	    }
	}
	
	/**
	 * Because the comparison uses isEnabled, a preference of true with no provider installed never
	 * matches, so each such init builds a new instance and rereads the registry.
	 */
	public static NTLMIntegrated init(HttpClient httpClient, NTLMIntegrated previous, boolean forceProviderReinit) {
		String pref = "http.ntlm.auth.enableIntegrated." + CicCommonSettings.getOs(); //$NON-NLS-1$
	    boolean enableIntegrated = CustomNTLMPrefsHook.getPreferenceProvider().getBoolean(pref, true);		// default is true
	    if (previous == null) {
	    	// Always create if first time in here.
	    	return new NTLMIntegrated(httpClient, enableIntegrated);
	    } else if (!forceProviderReinit && previous.isEnabled() == enableIntegrated) {
	    	log.debug("Skipping reinitialization of ntlmAuthFactory as preference has not changed: {0}={1}", pref, Boolean.valueOf(enableIntegrated)); //$NON-NLS-1$
	    	return previous;
	    } else {
	    	if (!forceProviderReinit) {
	    		log.debug("Reinitialization of ntlmAuthFactory as preference has changed: {0}={1}.", pref, Boolean.valueOf(enableIntegrated)); //$NON-NLS-1$
	    	}
	    	return  new NTLMIntegrated(httpClient, enableIntegrated);
	    }
	}
	    
	/**
	 * Enabled means a provider was found or loading it failed; only when neither holds does
	 * CustomNTLM use the portable generators, and a failed load makes later requests report that
	 * failure.
	 */
	public boolean isEnabled() {
		return !(ntlmAuthFactory == null && failedLogEntry == null);
	}
	    
	public INTLMAuthGenerator newNTLMMessageGenerator(NTLMUserCredentials userCredentials) throws NTLMAuthGeneratorException {
		// Reached only after a failed load; the message includes the number of the logged error
		// entry.
		if (ntlmAuthFactory == null)
			throw new NTLMAuthGeneratorException(NLS.bind(Messages.NTLMIntegrated_loadingIntegratedNTLMAuthenticationFailes, failedLogEntry));
		
		return ntlmAuthFactory.createAuthGenerator(userCredentials);
	}
}
