/*
 * Holds the download listeners, HTTP request listeners and cancel monitor that the handlers
 * consult for each request.
 */
package com.ibm.cic.common.downloads;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.ibm.cic.common.core.internal.downloads.NullHasIsCanceledMonitor;

/**
 * The plain download context. Listeners may be added while downloads fire events from other threads.
 */
public class DownloadContext implements IDownloadContext {
	/**
	 * Copy-on-write, so a listener added while events are fired does not disturb an iteration in
	 * progress, which sees a snapshot.
	 */
	private final List<IDownloadListener> downloadListeners = new CopyOnWriteArrayList<>();
	private final List<HttpRequestEvents.IHttpRequestListener> httpRequestListeners = new CopyOnWriteArrayList<>();
	/**
	 * Volatile, so a monitor set on one thread is seen by download threads; if null is set,
	 * DownloadHandler falls back to the never-canceled monitor.
	 */
	private volatile IHasIsCanceled cancelMonitor = NullHasIsCanceledMonitor.INSTANCE;

	public void addDownloadListener(IDownloadListener listener) {
		downloadListeners.add(listener);
	}

	public void addHttpRequestListener(HttpRequestEvents.IHttpRequestListener listener) {
		httpRequestListeners.add(listener);
	}

	public void setCancelMonitor(IHasIsCanceled cancelMonitor) {
		this.cancelMonitor = cancelMonitor;
	}

	/**
	 * Returns the live list itself, so a Fire built earlier by DownloadEvents.getFire still
	 * reaches listeners added afterwards.
	 */
	public List<IDownloadListener> getDownloadListeners() {
		return downloadListeners;
	}

	public List<HttpRequestEvents.IHttpRequestListener> getHttpRequestListeners() {
		return httpRequestListeners;
	}

	public IHasIsCanceled getCancelMonitor() {
		return cancelMonitor;
	}
}
