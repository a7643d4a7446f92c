package com.ibm.cic.common.downloads;

import java.io.IOException;
import java.io.InputStream;

/**
 * A handler that opens a stream on a whole content.
 */
public interface ICanOpenStream {
	InputStream openStream(DownloadHandlerRequest.OpenStreamRequest request, ITransferMonitor transferMonitor,
			IContentInfo[] outContentInfo) throws IOException, DownloadException;
}
