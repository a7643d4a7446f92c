package com.ibm.cic.common.core.utils;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.cic.common.logging.Logger;

/**
 * File helpers.
 */
public class FileUtil {
	private static final Logger log = Logger.getLogger(FileUtil.class);

	/**
	 * Deletes the file; true when it is gone.
	 */
	public static boolean delete(File file) {
		return file.delete() || !file.exists();
	}

	/**
	 * Closes c, if not null. A failure to close is only logged (debug).
	 */
	public static void close(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (IOException e) {
			log.debug("Failed to close " + c, e); //$NON-NLS-1$
		}
	}

	/**
	 * Copies the rest of in into file (replacing it), reporting each chunk's byte count as work done to
	 * monitor. in stays open; the file is closed.
	 */
	public static void copyStream(InputStream in, File file, IProgressMonitor monitor) throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				monitor.worked(n);
			}
		}
	}
}
