package com.ibm.cic.common.transports.httpclient.ntlm;

/**
 * Generates the NTLM messages of one handshake: the type 1 (negotiate) message and the type 3
 * (authenticate) answer to the server's type 2 (challenge) message.
 */
public interface INTLMAuthGenerator {

	/**
	 * @return the raw bytes of the negotiate message
	 */
	public byte[] genType1Message() throws NTLMAuthGeneratorException;

	/**
	 * @param challenge the raw bytes of the challenge message received from the server
	 * @return the raw bytes of the authenticate message
	 */
	public byte[] genType3Message(byte[] challenge) throws NTLMAuthGeneratorException;

	/**
	 * @return true when the generator logs the details of its messages itself, so callers need not
	 *         log them again
	 */
	public boolean isLoggingDetails();
}
