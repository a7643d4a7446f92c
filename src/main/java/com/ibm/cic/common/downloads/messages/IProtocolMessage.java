package com.ibm.cic.common.downloads.messages;

import java.util.List;
import java.util.Set;

/**
 * The headers of a request or response, in order, with the protocol and the direction.
 */
public interface IProtocolMessage {
	String getProtocol();

	MessageDirection getDirection();

	List<IProtocolHeader> getHeaders();

	/** The distinct header keys, in order. */
	Set<String> getHeaderKeys();
}
