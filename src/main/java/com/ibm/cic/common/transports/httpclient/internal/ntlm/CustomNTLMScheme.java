/*
 * Implements HttpClient's NTLM auth scheme as a state machine over the challenge and response
 * exchange. processChallenge records the server header: a bare "NTLM" starts or ends a handshake,
 * while "NTLM <base64>" stores the type 2 challenge. authenticate then gets a generator from
 * CustomNTLM, once per handshake, and returns "NTLM " plus either a base64 type 1 negotiate
 * message or a type 3 answer to the stored challenge. isComplete tells HttpClient when the
 * exchange is over.
 */
package com.ibm.cic.common.transports.httpclient.internal.ntlm;

import com.ibm.cic.common.logging.Logger;
import com.ibm.cic.common.transports.httpclient.internal.ntlm.portable.BitUtil;
import com.ibm.cic.common.transports.httpclient.internal.ntlm.portable.LogNTLMMessage;
import com.ibm.cic.common.transports.httpclient.internal.ntlm.portable.NTLMConstants;
import com.ibm.cic.common.transports.httpclient.internal.ntlm.portable.NTLMUtil;
import com.ibm.cic.common.transports.httpclient.ntlm.INTLMAuthGenerator;
import com.ibm.cic.common.transports.httpclient.ntlm.NTLMAuthGeneratorException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.auth.AuthChallengeParser;
import org.apache.commons.httpclient.auth.AuthScheme;
import org.apache.commons.httpclient.auth.AuthenticationException;
import org.apache.commons.httpclient.auth.InvalidCredentialsException;
import org.apache.commons.httpclient.auth.MalformedChallengeException;
import org.apache.commons.httpclient.util.EncodingUtil;

public class CustomNTLMScheme implements AuthScheme, NTLMConstants {

	/**
	 * States advance UNINITIATED, INITIATED, TYPE1_MSG_GENERATED, TYPE2_MSG_RECEIVED,
	 * TYPE3_MSG_GENERATED; FAILED follows a bare challenge in any state after the first.
	 */
	private static final int UNINITIATED = 0;
	private static final int INITIATED = 1;
	private static final int TYPE1_MSG_GENERATED = 2;
	private static final int TYPE2_MSG_RECEIVED = 3;
	private static final int TYPE3_MSG_GENERATED = 4;
	private static final int FAILED = Integer.MAX_VALUE;

	private int state;
	/**
	 * Base64 text of the server's type 2 message, with the scheme word removed.
	 */
	private String ntlmchallenge = null;
	/**
	 * Created on the first authenticate of a handshake and reused for its type 3 message, so one
	 * generator sees both halves; cleared by each bare challenge.
	 */
	private INTLMAuthGenerator ntlmGenerator;
	private static final Logger log = CustomNTLM.log;

	public CustomNTLMScheme() {
		state = UNINITIATED;
	}

	public String authenticate(Credentials credentials, HttpMethod method) throws AuthenticationException {
		log.debug("enter NTLMScheme.authenticate(Credentials, HttpMethod)"); //$NON-NLS-1$
		// Calling authenticate before any processChallenge is a usage error, reported as an
		// unchecked exception rather than an authentication failure.
		if (state == UNINITIATED) {
			throw new IllegalStateException("NTLM authentication process has not been initiated"); //$NON-NLS-1$
		}

		NTCredentials ntcredentials = null;
		try {
			// Credentials of another type become InvalidCredentialsException, naming their class.
			ntcredentials = (NTCredentials) credentials;
		} catch (ClassCastException e) {
			throw new InvalidCredentialsException("Credentials cannot be used for NTLM authentication: " + credentials.getClass().getName()); //$NON-NLS-1$
		}

		
		try {
			if (ntlmGenerator == null) {
				ntlmGenerator = CustomNTLM.newNTLMMessageGenerator(method, ntcredentials);
			}
			String response = genResponse();
			return "NTLM " + response; //$NON-NLS-1$
		} catch (NTLMAuthGeneratorException e) {
			throw new AuthenticationException(e.getMessage(), e);
		}
	}

	private String genResponse() throws NTLMAuthGeneratorException {
		String response;
		// Any state other than INITIATED or FAILED sends type 3, normally after
		// TYPE2_MSG_RECEIVED; FAILED, like INITIATED, sends a fresh type 1 message.
		if (state != INITIATED && state != FAILED) {
			response = genType3Message(ntlmchallenge);
			state = TYPE3_MSG_GENERATED;
		} else {
			response = genType1Message();
			state = TYPE1_MSG_GENERATED;
		}
		return response;
	}

	/**
	 * @return Base64 encoded Type1Message
	 */
	private String genType1Message() throws NTLMAuthGeneratorException {
		byte[] type1msg = ntlmGenerator.genType1Message();
		// Decoded details are logged here only when the generator does not log them itself.
		if (!ntlmGenerator.isLoggingDetails()) {
			LogNTLMMessage.logNTLMMessage(log, type1msg, 1);
		}
		//Debug logging
		int typeIndex = SIGNATURE_BYTES.length + 4; //Skip length of signature and 4 bytes of type.
		// Flags are read little-endian after the signature and the 4-byte message type: with an
		// 8-byte signature they start at offset 12.
		int flags = BitUtil.LEtoInt(type1msg, typeIndex);
		if (log.isDebugLoggable()){
			log.debug("NTLM send NEGOTIATE {0}",NTLMUtil.getFlagsDebugString(flags)); //$NON-NLS-1$				
		}
		return EncodingUtil.getAsciiString(Base64.encodeBase64(type1msg));
	}

	/**
	 * @param type2msg
	 * base64 encoded challenge received
	 * @return Base64 encoded Type3 message per spec.
	 */
	private String genType3Message(String type2msg) throws NTLMAuthGeneratorException {
		log.debug("NTLM received challenge: {0}",type2msg); //$NON-NLS-1$
		// The header text is ASCII base64, decoded here to the raw type 2 bytes that the generator
		// parses.
		byte[] challenge = Base64.decodeBase64(EncodingUtil.getBytes(type2msg, "ASCII")); //$NON-NLS-1$
		if (log.isDebugLoggable()) {
			log.debug("NTLM received challenge: {0}",BitUtil.bytesToHexString(challenge)); //$NON-NLS-1$
			if (!ntlmGenerator.isLoggingDetails()) {
				LogNTLMMessage.logNTLMMessage(log, challenge, 2);
			}	
		}
		byte[] type3msg = ntlmGenerator.genType3Message(challenge);
		if (log.isDebugLoggable() && !ntlmGenerator.isLoggingDetails()) {
			LogNTLMMessage.logNTLMMessage(log, type3msg, 3);
		}
		if (log.isDebugLoggable()){
			log.debug("NTLM computed authenticate: {0}",BitUtil.bytesToHexString(type3msg)); //$NON-NLS-1$
		}
		return EncodingUtil.getAsciiString(Base64.encodeBase64(type3msg));
	}
	
	public String authenticate(Credentials credentials, String method,
			String uri) throws AuthenticationException {
		// not mentioned as needed by NTLM
		return null;
	}
	
	/**
	 * This scheme has no realm, ID or parameters, so these return null; getParameter still rejects
	 * a null name.
	 */
	public String getID() {
		return null;
	}
	
	public String getParameter(String name) {
		if (name == null) {
			throw new IllegalArgumentException("Parameter name may not be null"); //$NON-NLS-1$
		}
		return null;
	}

	public String getRealm() {
		return null;
	}

	public String getSchemeName() {
		// not case sensitive
		return "ntlm"; //$NON-NLS-1$
	}

	/**
	 * True after type 3 or failure, so HttpClient stops sending responses; in the states between,
	 * it keeps calling authenticate.
	 */
	public boolean isComplete() {
		if (state==TYPE3_MSG_GENERATED||state == FAILED ) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * NTLM authenticates the connection rather than each request, so the whole handshake must stay
	 * on one connection.
	 */
	public boolean isConnectionBased() {
		return true;
	}

	/**
	 * Trace: "NTLM" on a fresh scheme sets INITIATED; "NTLM abc=" stores "abc=" and sets
	 * TYPE2_MSG_RECEIVED; a bare "NTLM" in any later state sets FAILED.
	 */
	public void processChallenge(String challenge)
			throws MalformedChallengeException {
		// A header for another scheme, such as "Basic realm=x", is rejected as malformed.
		String s = AuthChallengeParser.extractScheme(challenge);
		if (!s.equalsIgnoreCase(getSchemeName())) {
			throw new MalformedChallengeException("Invalid NTLM challenge: " //$NON-NLS-1$
					+ challenge);
		}
		int i = challenge.indexOf(' ');
		if (i != -1) {
			// Takes everything after the first space and trims it, so extra spaces before the
			// token are dropped.
			s = challenge.substring(i, challenge.length());
			ntlmchallenge = s.trim();
			state = TYPE2_MSG_RECEIVED;
		} else {
			ntlmchallenge = ""; //$NON-NLS-1$
			// Dropping the generator makes the next authenticate build a fresh one for the new
			// handshake.
			ntlmGenerator = null;
			if (state == UNINITIATED) {
				state = INITIATED;
			} else {
				state = FAILED;
			}
		}
	}
}
