package com.ibm.cic.common.core.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

/**
 * Stream helpers.
 */
public class Util {

	/**
	 * Unpacks the gzip data of in into out, then flushes out. Neither stream is closed.
	 */
	public static void gunzipAndCopy(InputStream in, OutputStream out) throws IOException {
		GZIPInputStream gin = new GZIPInputStream(in);
		byte[] buf = new byte[8192];
		int n;
		while ((n = gin.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		out.flush();
	}
}
