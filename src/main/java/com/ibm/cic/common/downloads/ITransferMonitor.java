package com.ibm.cic.common.downloads;

/**
 * Receives the number of bytes of each chunk read from a download stream.
 */
public interface ITransferMonitor {
	void transferred(long bytes);
}
