/*
 * Checked exception raised when an NTLM auth generator cannot be created. Its constructors take a
 * message, a cause, or both, and pass them straight to Exception.
 */
package com.ibm.cic.common.transports.httpclient.ntlm;

/**
 * Exception class for {@link INTLMAuthGeneratorFactory}
 */
@SuppressWarnings("serial")
public class NTLMAuthGeneratorException extends Exception {

	public NTLMAuthGeneratorException(String message, Throwable cause) {
		super(message, cause);
	}

	public NTLMAuthGeneratorException(String message) {
		super(message);
	}

	public NTLMAuthGeneratorException(Throwable cause) {
		super(cause);
	}

}
