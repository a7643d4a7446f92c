/*
 * Holds the localized strings of the NTLM code as public static fields, which NLS fills from a
 * resource bundle when the class is first loaded; callers read the fields directly and never
 * create an instance.
 */
package com.ibm.cic.common.transports.httpclient.internal.ntlm.portable;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * Base name of the bundle; NLS looks up the properties resource by this name.
	 */
	private static final String BUNDLE_NAME = "com.ibm.cic.common.transports.httpclient.internal.ntlm.portable.messages"; //$NON-NLS-1$

	/**
	 * NLS matches fields to bundle keys by name, so renaming a field without renaming its key
	 * breaks the link.
	 */
	public static String AbstractNTLMMessageGenerator_cantDecodeChallenge;
	public static String ChallengeMessage_exceptionDecodingChallenge;
	public static String ChallengeMessage_unexpectedMessageType;
	public static String CustomNTLM_unexpectedNTLMpreferenceValue;
	public static String CustomNTLM_usingLMauth;
	public static String CustomNTLM_usingNTLMv1auth;
	public static String CustomNTLM_usingNTLMv2auth;
	public static String DecodeBytes_expectedBytesNotFound;
	public static String DecodeBytes_negativeLengthInvalid;
	public static String DecodeBytes_negativeOffsetInvalid;
	public static String DecodedNTLMMessage_unexpectedNTLMMessageType;
	public static String NTLMIntegrated_loadingIntegratedNTLMAuthenticationFailes;
	public static String NTLMIntegrated_usingIntegratedNTLMAuthentication;
	public static String TargetInfo_AVPairNotValidUnicode;
	public static String TargetInfo_AVPairTruncated;
	public static String TargetInfo_AVPairTruncatedOrBadLength;
	public static String TargetInfo_MsvEOLwithBadLen;
	public static String TargetInfo_foundUnknownAVPair;

	/**
	 * Private so that only the static fields are ever used.
	 */
	private Messages() {
		// Do not instantiate
	}

	static {
		// Fills the public static String fields from the bundle; field names match the keys.
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}
}
