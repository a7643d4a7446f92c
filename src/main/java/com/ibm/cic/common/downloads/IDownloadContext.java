package com.ibm.cic.common.downloads;

import java.util.List;

/**
 * What a request carries besides its URL: the listeners to tell and the monitor to check for cancellation.
 */
public interface IDownloadContext {
	List<IDownloadListener> getDownloadListeners();

	List<HttpRequestEvents.IHttpRequestListener> getHttpRequestListeners();

	IHasIsCanceled getCancelMonitor();
}
