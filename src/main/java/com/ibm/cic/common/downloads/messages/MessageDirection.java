package com.ibm.cic.common.downloads.messages;

/**
 * Whether a message was received (in) or sent (out).
 */
public enum MessageDirection {
	MD_IN, MD_OUT
}
