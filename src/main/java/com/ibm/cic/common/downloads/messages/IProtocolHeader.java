package com.ibm.cic.common.downloads.messages;

/**
 * One header of a protocol message. The key is the normalized name used for look-ups; the name is
 * as it appeared.
 */
public interface IProtocolHeader {
	String getKey();

	String getName();

	String getValue();
}
