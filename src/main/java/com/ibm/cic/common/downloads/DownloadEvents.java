/*
 * Builds one listener that relays each download event to all listeners of a context, so the
 * handlers can report events without looping over the listeners themselves.
 */
package com.ibm.cic.common.downloads;

import java.util.Collections;
import java.util.List;

public final class DownloadEvents {
	private DownloadEvents() {
	}

	/**
	 * @return a listener that forwards each call to every download listener of the context (to none when the
	 *         context is null)
	 */
	public static IDownloadListener getFire(IDownloadContext context) {
		// A null context gets an empty list, so firing does nothing; otherwise the context's own
		// list is kept by reference, not copied.
		return new Fire(context != null ? context.getDownloadListeners() : Collections.<IDownloadListener> emptyList());
	}

	/**
	 * Each method calls the listeners in list order; an exception thrown by one listener skips the
	 * rest and reaches the code that fired the event.
	 */
	private static final class Fire implements IDownloadListener {
		private final List<IDownloadListener> listeners;

		Fire(List<IDownloadListener> listeners) {
			this.listeners = listeners;
		}

		public void beforeSendRequest(Access access) {
			for (IDownloadListener l : listeners) {
				l.beforeSendRequest(access);
			}
		}

		public void receivedUnauthorizedResponse(Access access) {
			for (IDownloadListener l : listeners) {
				l.receivedUnauthorizedResponse(access);
			}
		}

		public void receivedResponse(Access access, Object statusLine) {
			for (IDownloadListener l : listeners) {
				l.receivedResponse(access, statusLine);
			}
		}

		public void sendRequestCanceled(Access access) {
			for (IDownloadListener l : listeners) {
				l.sendRequestCanceled(access);
			}
		}

		public void sendRequestException(Access access, Exception e) {
			for (IDownloadListener l : listeners) {
				l.sendRequestException(access, e);
			}
		}

		public void progress(Access access, long bytesSoFar, long totalOrMinusOne) {
			for (IDownloadListener l : listeners) {
				l.progress(access, bytesSoFar, totalOrMinusOne);
			}
		}
	}
}
