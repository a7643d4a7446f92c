/*
 * Builds the first (negotiate) and third (authenticate) NTLM handshake messages for a client.
 * Subclasses produce the actual message bytes. genType1Message simply delegates to
 * createNegotiateMessage. genType3Message first decodes the server's challenge bytes and stores
 * them in the challenge field, logs the challenge flags when debug logging is on, and only then
 * calls computeAuthenticateMessage, which can read that field together with the credentials and
 * workstation. Checked failures from either path are rethrown as NTLMAuthGeneratorException with
 * the cause attached.
 */
package com.ibm.cic.common.transports.httpclient.internal.ntlm.portable;

import com.ibm.cic.common.core.utils.NLS;
import com.ibm.cic.common.logging.Logger;
import com.ibm.cic.common.transports.httpclient.internal.ntlm.CustomNTLM;
import com.ibm.cic.common.transports.httpclient.internal.ntlm.portable.DecodeBytes.DecodeBytesException;
import com.ibm.cic.common.transports.httpclient.ntlm.INTLMAuthGenerator;
import com.ibm.cic.common.transports.httpclient.ntlm.NTLMAuthGeneratorException;
import com.ibm.cic.common.transports.httpclient.ntlm.NTLMUserCredentials;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import org.apache.commons.httpclient.auth.AuthenticationException;

public abstract class AbstractNTLMMessageGenerator implements INTLMAuthGenerator {
	public static final Logger log = CustomNTLM.log;

	protected NTLMUserCredentials userCredentials;

	protected String clientWorkStation;

	protected byte[] lmChallengeResponse;

	protected byte[] ntChallengeResponse;

	/**
	 * Null until genType3Message decodes a challenge; computeAuthenticateMessage runs only after
	 * it is set.
	 */
	protected ChallengeMessage challenge;

	public AbstractNTLMMessageGenerator(NTLMUserCredentials userCredentials, String clientWorkStation) {
		this.userCredentials = userCredentials;
		this.clientWorkStation = clientWorkStation;
	}

	public byte[] genType1Message() throws NTLMAuthGeneratorException {
		try {
			return createNegotiateMessage();
		} catch (IOException e) {
			throw new NTLMAuthGeneratorException("NTLM negotiate message could not be created", e); //$NON-NLS-1$
		}
	}

	protected abstract byte[] createNegotiateMessage() throws IOException;

	public byte[] genType3Message(byte[] bChallenge) throws NTLMAuthGeneratorException {
		try {
			// Throws DecodeBytesException when the message is malformed or its type is not 2, so
			// nothing is computed for a wrong message.
			challenge = ChallengeMessage.decode(bChallenge);
			if (log.isDebugLoggable()) {
				LogNTLMMessage.logFlags(log, 2, challenge.getNegotiateFlags());
			}
			
			return computeAuthenticateMessage();
			
		} catch (DecodeBytesException e) {
			throw new NTLMAuthGeneratorException(NLS.bind(Messages.AbstractNTLMMessageGenerator_cantDecodeChallenge, e), e);
		} catch (UnsupportedEncodingException e) {
			throw new NTLMAuthGeneratorException(NLS.bind(Messages.AbstractNTLMMessageGenerator_cantDecodeChallenge, e), e);
		} catch (GeneralSecurityException e) {
			throw new NTLMAuthGeneratorException(NLS.bind(Messages.AbstractNTLMMessageGenerator_cantDecodeChallenge, e), e);
		} catch (IOException e) {
			throw new NTLMAuthGeneratorException(NLS.bind(Messages.AbstractNTLMMessageGenerator_cantDecodeChallenge, e), e);
		}
	}

	protected abstract byte[] computeAuthenticateMessage() throws UnsupportedEncodingException, GeneralSecurityException,
			DecodeBytesException, IOException;

	/**
	 * Asks the shared nonce provider for a client nonce based on the challenge, and wraps any
	 * exception in AuthenticationException. The 8-byte length check runs only when Java assertions
	 * are enabled.
	 */
	protected static byte[] genRandom(ChallengeMessage challenge) throws AuthenticationException {
		try {
			byte[] random = NTLMCrypto.getClientNonceProvider().nonce(challenge);
			assert random.length == 8;
			return random;
		} catch (Exception e) {
			throw new AuthenticationException("NTLM authentication failed. Could not compute random number", e); //$NON-NLS-1$
		}
	}

}
