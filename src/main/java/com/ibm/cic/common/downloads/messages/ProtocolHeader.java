/*
 * Holds one header as three fixed strings: the lookup key, the name as written, and the value.
 */
package com.ibm.cic.common.downloads.messages;

/**
 * An immutable header.
 */
public class ProtocolHeader implements IProtocolHeader {
	private final String key;
	private final String name;
	private final String value;

	public ProtocolHeader(String key, String name, String value) {
		this.key= key;
		this.name= name;
		this.value= value;
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		// Uses the name, not the key: name "Content-Type" and value "text/html" give
		// "Content-Type: text/html".
		return name + ": " + value; //$NON-NLS-1$
	}
}
