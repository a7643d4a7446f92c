/*
 * Builds fixed messages: builder copies the protocol and direction of an existing message, header
 * appends entries in call order, and build snapshots them into a read-only list. The builder can
 * keep adding after build without changing messages already built. getHeaderKeys derives the
 * distinct keys from that list.
 */
package com.ibm.cic.common.downloads.messages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * An immutable message, made with a Builder.
 */
public class SimpleProtocolMessage implements IProtocolMessage {
	private final String protocol;
	private final MessageDirection direction;
	private final List<IProtocolHeader> headers;

	private SimpleProtocolMessage(String protocol, MessageDirection direction, List<IProtocolHeader> headers) {
		this.protocol= protocol;
		this.direction= direction;
		// The copy breaks the link to the builder's list, so later header calls leave this message
		// unchanged.
		this.headers= Collections.unmodifiableList(new ArrayList<IProtocolHeader>(headers));
	}

	/** A builder with the protocol and direction of message and no headers. */
	public static Builder builder(IProtocolMessage message) {
		return new Builder(message.getProtocol(), message.getDirection());
	}

	public String getProtocol() {
		return protocol;
	}

	public MessageDirection getDirection() {
		return direction;
	}

	public List<IProtocolHeader> getHeaders() {
		return headers;
	}

	public Set<String> getHeaderKeys() {
		// A LinkedHashSet keeps first-seen order and drops repeats: keys a, b, a give [a, b].
		Set<String> keys= new LinkedHashSet<String>();
		for (IProtocolHeader header : headers) {
			keys.add(header.getKey());
		}
		return Collections.unmodifiableSet(keys);
	}

	public static class Builder {
		private final String protocol;
		private final MessageDirection direction;
		private final List<IProtocolHeader> headers= new ArrayList<IProtocolHeader>();

		private Builder(String protocol, MessageDirection direction) {
			this.protocol= protocol;
			this.direction= direction;
		}

		/** Appends a header. */
		public Builder header(String key, String name, String value) {
			// Duplicate keys are kept as separate entries.
			headers.add(new ProtocolHeader(key, name, value));
			return this;
		}

		public SimpleProtocolMessage build() {
			return new SimpleProtocolMessage(protocol, direction, headers);
		}
	}
}
