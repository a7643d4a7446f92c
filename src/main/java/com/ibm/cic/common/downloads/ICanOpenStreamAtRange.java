package com.ibm.cic.common.downloads;

import java.io.IOException;

/**
 * A handler that opens a stream on a byte range of a content.
 */
public interface ICanOpenStreamAtRange {
	/**
	 * @param outContentInfo null, or one slot that receives the content info
	 */
	IDownloadStream openStreamAtRange(DownloadHandlerRequest.OpenStreamForRangeRequest request, ITransferMonitor transferMonitor,
			IContentInfo[] outContentInfo) throws IOException;
}
