/*
 * Chooses how HttpClient answers NTLM challenges and supplies the per-handshake NTLM message
 * generators. init first asks NTLMIntegrated whether an integrated provider is active; if so, it
 * registers the custom scheme and generators come from that provider. Otherwise a preference picks
 * LM, which registers LoggingNTLMScheme, or NTLM or NTLMv2, which store a factory for the portable
 * v1 or v2 generator and register the custom scheme. newNTLMMessageGenerator reads the static
 * state that init sets, so init must run before any handshake.
 */
package com.ibm.cic.common.transports.httpclient.internal.ntlm;

import com.ibm.cic.common.core.preferences.ICicPreferenceConstants;
import com.ibm.cic.common.logging.Logger;
import com.ibm.cic.common.transports.httpclient.internal.ntlm.portable.Messages;
import com.ibm.cic.common.transports.httpclient.internal.ntlm.portable.NTLMv1MessageGenerator;
import com.ibm.cic.common.transports.httpclient.internal.ntlm.portable.NTLMv2MessageGenerator;
import com.ibm.cic.common.transports.httpclient.ntlm.INTLMAuthGenerator;
import com.ibm.cic.common.transports.httpclient.ntlm.INTLMAuthGeneratorFactory;
import com.ibm.cic.common.transports.httpclient.ntlm.NTLMAuthGeneratorException;
import com.ibm.cic.common.transports.httpclient.ntlm.NTLMUserCredentials;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.auth.AuthPolicy;

public class CustomNTLM implements ICicPreferenceConstants {
	
	/**
	 * Shared logger, also used by CustomNTLMScheme and NTLMIntegrated.
	 */
	public static final Logger log = Logger.getLogger(CustomNTLM.class);
	/**
	 * Kept across init calls so NTLMIntegrated.init can return the same instance when the
	 * preference is unchanged.
	 */
	private static NTLMIntegrated ntlmIntegrated;
	/**
	 * Set only on the portable NTLM path; the integrated and LM paths leave it as it was.
	 */
	private static INTLMAuthGeneratorFactory ntlmAuthFactory;
	
	
	public static void init(HttpClient httpClient, boolean forceProviderReinit){
		// Initialize NTLM authentication scheme.
		
		// Check if integrated NTLM authentication is preferred over internal implememntation.
		ntlmIntegrated = NTLMIntegrated.init(httpClient, ntlmIntegrated, forceProviderReinit);	       		    
		if (ntlmIntegrated.isEnabled()){
			initCustomScheme(httpClient);
	        return;		    
		}
		
		// The default of 1 also covers unknown preference values: "foo", for example, logs a
		// warning and then falls through to NTLMv1.
		int ntlmVersion=1; //One other valid value is 2 for NTLMv2.
		String ntlmAuthKind = CustomNTLMPrefsHook.getPreferenceProvider().getString(HTTP_NTLM_AUTH_KIND.key(), "NTLM"); //$NON-NLS-1$
		
		// All three values are matched ignoring case; LM skips ntlmAuthFactory and registers
		// LoggingNTLMScheme instead of the custom scheme.
		if (ntlmAuthKind.equalsIgnoreCase("LM")) { //$NON-NLS-1$
			log.info(Messages.CustomNTLM_usingLMauth);
			initHttpClientScheme(httpClient);
			return;
		}
		else if (ntlmAuthKind.equalsIgnoreCase("NTLM")) { //$NON-NLS-1$
			ntlmVersion=1;
		}
		else if (ntlmAuthKind.equalsIgnoreCase("NTLMv2")) { //$NON-NLS-1$
			ntlmVersion=2;
		}
		else {
			log.warning(Messages.CustomNTLM_unexpectedNTLMpreferenceValue, HTTP_NTLM_AUTH_KIND.key());
		}
        if (ntlmVersion==1){
		    log.info(Messages.CustomNTLM_usingNTLMv1auth);
	    	ntlmAuthFactory = new INTLMAuthGeneratorFactory() {	
				public INTLMAuthGenerator createAuthGenerator(NTLMUserCredentials userCredentials) {
					return new NTLMv1MessageGenerator(userCredentials,null);
				}
	    	};
		}
        else {
			log.info(Messages.CustomNTLM_usingNTLMv2auth);
			ntlmAuthFactory = new INTLMAuthGeneratorFactory() {	
				public INTLMAuthGenerator createAuthGenerator(NTLMUserCredentials userCredentials) {
					return new NTLMv2MessageGenerator(userCredentials,null); 
				}
			};
        }
        initCustomScheme(httpClient);
	}
	
    /**
     * Registration in AuthPolicy is global, while the priority list is set on this client only;
     * NTLM is tried before Digest, then Basic.
     */
    private static void initCustomScheme(HttpClient httpClient){
		AuthPolicy.registerAuthScheme(AuthPolicy.NTLM, 	CustomNTLMScheme.class);
    	List authPrefs = new ArrayList(3);
		authPrefs.add(AuthPolicy.NTLM);
		authPrefs.add(AuthPolicy.DIGEST);
		authPrefs.add(AuthPolicy.BASIC);		
		httpClient.getParams().setParameter(AuthPolicy.AUTH_SCHEME_PRIORITY, authPrefs);		
    }
	/**
	 * Same priority order as initCustomScheme, but with LoggingNTLMScheme handling NTLM.
	 */
	private static void initHttpClientScheme(HttpClient httpClient){
		AuthPolicy.registerAuthScheme(AuthPolicy.NTLM,	LoggingNTLMScheme.class);
    	List authPrefs = new ArrayList(3);
		authPrefs.add(AuthPolicy.NTLM);
		authPrefs.add(AuthPolicy.DIGEST);
		authPrefs.add(AuthPolicy.BASIC);		
		httpClient.getParams().setParameter(AuthPolicy.AUTH_SCHEME_PRIORITY, authPrefs);		
    }
	
	/**
	 * Builds the credentials from HttpClient's NTCredentials, using the method's credential
	 * charset for encoding.
	 */
	public static INTLMAuthGenerator newNTLMMessageGenerator( HttpMethod method, NTCredentials ntcredentials) throws NTLMAuthGeneratorException {
		
		NTLMUserCredentials userCredentials = new NTLMUserCredentials(
				ntcredentials.getDomain(),ntcredentials.getUserName(), method.getParams().getCredentialCharset(),ntcredentials.getPassword());
		
		// isEnabled is also true when loading the provider failed; then this call throws instead
		// of falling back to the portable factory.
		if (ntlmIntegrated.isEnabled()){
			return ntlmIntegrated.newNTLMMessageGenerator(userCredentials);			
		}

		return ntlmAuthFactory.createAuthGenerator(userCredentials);

	}

}
