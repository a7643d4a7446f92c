package com.ibm.cic.common.downloads.messages;

/**
 * Turns a message into its normal form: headers keyed by a normalized name, one entry per value.
 */
public interface IProtocolMessageNormalizer {
	IProtocolMessage normalizeMessage(IProtocolMessage message);

	String nameToKey(String headerName);
}
