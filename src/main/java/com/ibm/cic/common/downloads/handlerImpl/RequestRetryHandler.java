package com.ibm.cic.common.downloads.handlerImpl;

import com.ibm.cic.common.downloads.IHasIsCanceled;
import com.ibm.cic.common.logging.Trace;

import java.io.IOException;

import org.apache.commons.httpclient.HttpMethod;

/**
 * The retry limits shared by the transports: no retry once the request is canceled, once asking
 * for credentials was canceled, or after maxRetries retries.
 */
public class RequestRetryHandler {
	private static final Trace trace= new Trace("downloads/retry"); //$NON-NLS-1$

	protected final AuthenticationContext authContext;
	private final IHasIsCanceled cancelMonitor;
	private final int maxRetries;

	public RequestRetryHandler(AuthenticationContext authContext, IHasIsCanceled cancelMonitor, int maxRetries) {
		this.authContext= authContext;
		this.cancelMonitor= cancelMonitor;
		this.maxRetries= maxRetries;
	}

	/**
	 * @param count the number of executions so far (1 after the first failure)
	 */
	public boolean shouldRetry(HttpMethod method, String url, IOException e, int count) throws IOException {
		boolean retry= !cancelMonitor.isCanceled() && !authContext.checkThreadCanceled(false) && count <= maxRetries;
		if (trace.enabled) {
			trace.println("{0}: {1}", url, (retry ? "retrying " : "not retrying ") + method.getName() //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ " after execution " + count + ": " + e); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return retry;
	}
}
