/*
 * Creates an INTLMAuthGenerator for given NTLM user credentials, signalling failure with
 * NTLMAuthGeneratorException.
 */
package com.ibm.cic.common.transports.httpclient.ntlm;

/**
 * Factory for generating NTLMAuthGenerators.
 * 
 */
public interface INTLMAuthGeneratorFactory {

	public abstract INTLMAuthGenerator createAuthGenerator(NTLMUserCredentials creds) throws NTLMAuthGeneratorException;
}
