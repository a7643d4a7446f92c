package com.ibm.cic.common.transports.httpclient.internal.ntlm;

import com.ibm.cic.common.logging.Logger;
import com.ibm.cic.common.transports.httpclient.internal.ntlm.portable.LogNTLMMessage;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.auth.AuthenticationException;
import org.apache.commons.httpclient.auth.MalformedChallengeException;
import org.apache.commons.httpclient.auth.NTLMScheme;
import org.apache.commons.httpclient.util.EncodingUtil;

/**
 * HttpClient's own NTLM scheme, which logs at debug level the challenges it receives and the
 * responses it sends.
 */
public class LoggingNTLMScheme extends NTLMScheme {
	private static final Logger log = CustomNTLM.log;

	public LoggingNTLMScheme() {
		super();
	}

	public void processChallenge(String challenge) throws MalformedChallengeException {
		if (log.isDebugLoggable()) {
			log.debug("NTLM (LM) received challenge: {0}", challenge); //$NON-NLS-1$
			logToken(challenge, 2);
		}
		super.processChallenge(challenge);
	}

	public String authenticate(Credentials credentials, HttpMethod method) throws AuthenticationException {
		String response = super.authenticate(credentials, method);
		if (log.isDebugLoggable()) {
			log.debug("NTLM (LM) sending: {0}", response); //$NON-NLS-1$
			// After the type 3 message the scheme is complete; before it, the type 1 message was sent.
			logToken(response, isComplete() ? 3 : 1);
		}
		return response;
	}

	/**
	 * Logs the decoded message of a "NTLM token" header value; a bare "NTLM" has no message.
	 */
	private static void logToken(String headerValue, int type) {
		int i = headerValue.indexOf(' ');
		String token = i == -1 ? "" : headerValue.substring(i).trim(); //$NON-NLS-1$
		if (token.length() > 0) {
			LogNTLMMessage.logNTLMMessage(log, Base64.decodeBase64(EncodingUtil.getAsciiBytes(token)), type);
		}
	}
}
