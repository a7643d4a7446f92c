package com.ibm.cic.common.downloads.messages;

import java.util.ArrayList;
import java.util.List;

/**
 * A message whose headers are read from the underlying request only when asked for, so the list
 * always reflects its current state.
 */
public abstract class AbstractLazyProtocolMessage implements IProtocolMessage {
	private final String protocol;
	private final MessageDirection direction;
	/** The key of the pseudo header that holds the message's first line (e.g. "request"). */
	protected final String firstKey;

	protected AbstractLazyProtocolMessage(String protocol, MessageDirection direction, String firstKey) {
		this.protocol= protocol;
		this.direction= direction;
		this.firstKey= firstKey;
	}

	public String getProtocol() {
		return protocol;
	}

	public MessageDirection getDirection() {
		return direction;
	}

	/** Builds a new list at each call. */
	public List<IProtocolHeader> getHeaders() {
		List<IProtocolHeader> headers= new ArrayList<IProtocolHeader>();
		addHeadersToList(headers, null);
		return headers;
	}

	/**
	 * Adds the headers with the given key to the list, or all of them when key is null.
	 */
	protected abstract void addHeadersToList(List<IProtocolHeader> headers, String key);
}
