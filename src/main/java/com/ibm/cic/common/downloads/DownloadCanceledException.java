/*
 * IOException for a canceled request, built only through two factories that put the request's URL
 * in the message; DownloadHandler.retryLevel classes it as an invalid request, so it is never
 * retried.
 */
package com.ibm.cic.common.downloads;

import java.io.IOException;

import org.eclipse.osgi.util.NLS;

/**
 * A request stopped because the user canceled it, or canceled the authentication it needed.
 */
public class DownloadCanceledException extends IOException {
	private static final long serialVersionUID = 1L;

	/**
	 * True only when the exception was built by createAuthenticationCanceled, telling an
	 * authentication cancel apart from a download cancel.
	 */
	private final boolean authenticationCanceled;

	private DownloadCanceledException(String message, Throwable cause, boolean authenticationCanceled) {
		super(message, cause);
		this.authenticationCanceled = authenticationCanceled;
	}

	public static DownloadCanceledException create(DownloadHandlerRequest request, Throwable cause) {
		return new DownloadCanceledException(NLS.bind("Download canceled: {0}", request.getUrlString()), cause, false); //$NON-NLS-1$
	}

	public static DownloadCanceledException createAuthenticationCanceled(DownloadHandlerRequest request, Throwable cause) {
		return new DownloadCanceledException(NLS.bind("Authentication canceled: {0}", request.getUrlString()), cause, true); //$NON-NLS-1$
	}

	public boolean isAuthenticationCanceled() {
		return authenticationCanceled;
	}
}
