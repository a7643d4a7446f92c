package com.ibm.cic.common.transports.httpclient;

import com.ibm.cic.common.core.utils.UserOptions;
import com.ibm.cic.common.downloads.PreferencesHolder;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.auth.CredentialsProvider;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;

/**
 * This is an extension of HttpClientDownloadHandler that supports multi
 * threaded HTTP connections.
 * <p>
 * All clients created here share one {@link MultiThreadedHttpConnectionManager}.
 */
public class HttpMultiClientDownloadHandler extends
    HttpClientDownloadHandler {

	MultiThreadedHttpConnectionManager fConnectionManager;
	HttpClient fHttpClient;
	
	@Override
	protected synchronized HttpClient getRequestHttpClient() {
		if (fHttpClient == null) {
			fHttpClient = createHttpClient();
		}
		
		// refresh timeouts from the preferences on every call
		
		HttpConnectionManagerParams mgrParams = fHttpClient.getHttpConnectionManager().getParams();
		// Preference timeouts are in seconds and the parameters take milliseconds, so 30 becomes
		// 30000. These params belong to the shared manager, so every client gets the new values.
		mgrParams.setConnectionTimeout(PreferencesHolder.INSTANCE.getConnectTimeout() * 1000);
		mgrParams.setSoTimeout(PreferencesHolder.INSTANCE.getReadTimeout() * 1000);
		
//		If this is a multi threaded client, we might need to adjust max total connections again
		// 0 (the option unset) keeps HttpClient's defaults, which refuse a limit of 0
		int threads= UserOptions.getAddThreads();
		if (threads > 0) {
			setMaxTotalConnections(threads);
		}
		
		return fHttpClient;
	}
	
	protected synchronized HttpClient createHttpClient() {
		// The manager and logging are set up only once, and every later client shares this pool.
		if (fConnectionManager == null) {
			// set up logging
			initLogging();			
			
			// create a new connection manager
			fConnectionManager = new MultiThreadedHttpConnectionManager();			
		}
		
		final HttpClient client = new HttpClient(fConnectionManager);
				
		final HttpClientParams clientParams = client.getParams();
		clientParams.setParameter(CredentialsProvider.PROVIDER, HttpCredentialsProvider.INSTANCE);
		
		return client;
	}
	
	private void setMaxTotalConnections(final int connection) {
		// fConnectionManager is non-null here because getRequestHttpClient always creates the client
		// first.
		final HttpConnectionManagerParams mgrParams = fConnectionManager.getParams();
		mgrParams.setDefaultMaxConnectionsPerHost(connection);
		// The per-host and total limits get the same value, so one host may use the whole pool.
		// For example, 4 allows 4 connections in total.
		mgrParams.setMaxTotalConnections(connection);
	}
}
