package com.ibm.cic.common.downloads;

import java.io.IOException;
import java.io.InputStream;

/**
 * An opened download; closing its input stream ends the transfer.
 */
public interface IDownloadStream {
	InputStream getInputStream() throws IOException;
}
