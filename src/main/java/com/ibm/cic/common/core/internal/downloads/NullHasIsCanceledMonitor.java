/*
 * Shared singleton cancel monitor whose isCanceled always returns false, used by DownloadContext
 * and DownloadHandler when no other monitor is set.
 */
package com.ibm.cic.common.core.internal.downloads;

import com.ibm.cic.common.downloads.IHasIsCanceled;

/**
 * A cancel monitor that is never canceled.
 */
public class NullHasIsCanceledMonitor implements IHasIsCanceled {
	public static final NullHasIsCanceledMonitor INSTANCE = new NullHasIsCanceledMonitor();

	private NullHasIsCanceledMonitor() {
	}

	public boolean isCanceled() {
		return false;
	}
}
