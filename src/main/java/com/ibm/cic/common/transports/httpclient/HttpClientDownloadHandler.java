/*
 * Downloads and posts over HTTP and HTTPS through one process-wide commons-httpclient instance,
 * which a static initializer configures from preferences and user options. Every request runs
 * through executeMethod. It builds a composite authentication context for the target host and for
 * any HTTP or SOCKS proxy, installs a retry handler, and follows redirects itself while detecting
 * loops. openStreamAtRange is the core reader: it sends a GET, optionally with a Range header,
 * checks the status and Content-Range, and wraps the body in range-checking and progress streams
 * that keep the connection until they are closed. HEAD requests answer existence and property
 * queries, POST responses are written to temporary files, and received headers can be normalized
 * into lowercase keys with one value per element.
 */
package com.ibm.cic.common.transports.httpclient;

import com.ibm.cic.common.core.internal.downloads.NullHasIsCanceledMonitor;
import com.ibm.cic.common.core.utils.FileUtil;
import com.ibm.cic.common.core.utils.PathUtil;
import com.ibm.cic.common.core.utils.UserOptions;
import com.ibm.cic.common.core.utils.Util;
import com.ibm.cic.common.downloads.ByteRange;
import com.ibm.cic.common.downloads.ByteRangeMonitorInputStream;
import com.ibm.cic.common.downloads.ContentInfo;
import com.ibm.cic.common.downloads.CredentialStore;
import com.ibm.cic.common.downloads.DownloadByteRangeOutOfBoundsException;
import com.ibm.cic.common.downloads.DownloadCanceledException;
import com.ibm.cic.common.downloads.DownloadEvents;
import com.ibm.cic.common.downloads.DownloadException;
import com.ibm.cic.common.downloads.DownloadHandler;
import com.ibm.cic.common.downloads.DownloadHandlerDefaultRetryLevel;
import com.ibm.cic.common.downloads.DownloadHandlerRequest;
import com.ibm.cic.common.downloads.DownloadProperties;
import com.ibm.cic.common.downloads.DownloadProtocolException;
import com.ibm.cic.common.downloads.DownloadRangeNotSatisfiableException;
import com.ibm.cic.common.downloads.DownloadRetryLevel;
import com.ibm.cic.common.downloads.DownloadStatusException;
import com.ibm.cic.common.downloads.HostInfo;
import com.ibm.cic.common.downloads.HttpRangeUtil;
import com.ibm.cic.common.downloads.HttpUserAgent;
import com.ibm.cic.common.downloads.ICanOpenStream;
import com.ibm.cic.common.downloads.ICanOpenStreamAtRange;
import com.ibm.cic.common.downloads.IContentInfo;
import com.ibm.cic.common.downloads.IDownloadContext;
import com.ibm.cic.common.downloads.IDownloadListener;
import com.ibm.cic.common.downloads.IDownloadStream;
import com.ibm.cic.common.downloads.IHasIsCanceled;
import com.ibm.cic.common.downloads.ITransferMonitor;
import com.ibm.cic.common.downloads.NonsecureConnectionManager;
import com.ibm.cic.common.downloads.PreferencesHolder;
import com.ibm.cic.common.downloads.ProgressInputStream;
import com.ibm.cic.common.downloads.ProxyInfo;
import com.ibm.cic.common.downloads.ProxySupport;
import com.ibm.cic.common.downloads.RequestStatus;
import com.ibm.cic.common.downloads.SimpleContentInfo;
import com.ibm.cic.common.downloads.handlerImpl.AuthenticationContext;
import com.ibm.cic.common.downloads.handlerImpl.DownloadHandlerUtil;
import com.ibm.cic.common.downloads.handlerImpl.DownloadHooks;
import com.ibm.cic.common.downloads.handlerImpl.DownloadStream;
import com.ibm.cic.common.downloads.handlerImpl.RequestRetryHandler;
import com.ibm.cic.common.downloads.messages.IProtocolHeader;
import com.ibm.cic.common.downloads.messages.IProtocolMessage;
import com.ibm.cic.common.downloads.messages.IProtocolMessageNormalizer;
import com.ibm.cic.common.downloads.messages.SimpleProtocolMessage;
import com.ibm.cic.common.logging.ExceptionUtil;
import com.ibm.cic.common.logging.Logger;
import com.ibm.cic.common.transports.httpclient.internal.ntlm.CustomNTLM;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLException;

import org.apache.commons.httpclient.CircularRedirectException;
import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HeaderElement;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpHost;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.NoHttpResponseException;
import org.apache.commons.httpclient.ProtocolException;
import org.apache.commons.httpclient.ProxyHost;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.auth.AuthenticationException;
import org.apache.commons.httpclient.auth.CredentialsProvider;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.util.DateUtil;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * Instances keep no per-request fields. The host configuration, proxy host, credentials, cookies
 * and connection pool all live on the static client, and each request rewrites the host and proxy
 * settings on that client before it executes.
 */
public class HttpClientDownloadHandler extends DownloadHandler
			implements ICanOpenStream, ICanOpenStreamAtRange, IProtocolMessageNormalizer {
	private static final String PROTOCOL_HTTPS= "https"; //$NON-NLS-1$
	private static final String PROTOCOL_HTTP= "http";	 //$NON-NLS-1$
	/**
	 * Read once at class load, so a later change of the default locale never reaches the
	 * Accept-Language header.
	 */
	private static final String LOCALE= Locale.getDefault().toString();
	
	public static final String RANGE = "Range"; //$NON-NLS-1$
	public static final String ACCEPT_ENCODING = "Accept-Encoding"; //$NON-NLS-1$
	public static final String CONTENT_ENCODING = "Content-Encoding"; //$NON-NLS-1$
	public static final String GZIP = "gzip"; //$NON-NLS-1$
	private static final String ACCEPT_LANGUAGE = "Accept-Language"; //$NON-NLS-1$
	private static final String LOCATION_RESPONSE_HEADER = "Location"; //$NON-NLS-1$
	/**
	 * The single client shared by every handler instance. It is built in the static initializer
	 * and handed out by getHttpClient and getRequestHttpClient.
	 */
	private static HttpClient fHttpClient = null;
	private final static ProxySupport proxySupport;	
	
	/**
	 * Lowercase substrings that retrySocketException looks for in the lowercased message of a
	 * SocketException.
	 */
	private static final String SOCKS_SERVER_GENERAL_FAILURE = "socks server general failure"; //$NON-NLS-1$
	private static final String RESET_CONNECTION = "reset"; //$NON-NLS-1$
	private static final String SOFTWARE_CONNECTION_ABORT = "software caused connection abort"; //$NON-NLS-1$
	private static final String UNRECOGNIZED_WINDOWS_SOCKET_ERROR = "unrecognized windows sockets error"; //$NON-NLS-1$
	private static final String SYSTEM_CALL_INVALID_PARAMETER = "a system call received a parameter that is not valid"; //$NON-NLS-1$
	private static final String POSSIBLE_INVALID_ADDRESS = "connect:could be due to invalid address"; //$NON-NLS-1$

	/**
	 * Results of retrySocketException: retry without further checks, never retry, or leave the
	 * decision to the regular retry rules.
	 */
	public static final int RETRY_ALWAYS = 1;
	public static final int RETRY_NEVER = 2;
	public static final int RETRY_NORMAL = 3;
	
    static {
    	
    	//install our logging infrastructure
    	initLogging();
    	
       // Registering these protocols sends every http and https connection through the
       // event-firing socket factories, with the standard default ports 80 and 443.
       Protocol.registerProtocol(PROTOCOL_HTTP, 
    		   new Protocol(PROTOCOL_HTTP, new EventFiringProtocolSocketFactory(), 80));
       Protocol.registerProtocol(PROTOCOL_HTTPS, 
    		   new Protocol(PROTOCOL_HTTPS, new EventFiringSSLProtocolSocketFactory(), 443));
       MultiThreadedHttpConnectionManager cm= new MultiThreadedHttpConnectionManager();		
		fHttpClient= new HttpClient(cm);
		fHttpClient.getParams().setParameter(CredentialsProvider.PROVIDER,
				HttpCredentialsProvider.INSTANCE);

		// The preference values are multiplied by 1000 because the client takes milliseconds. A
		// connect timeout of 30 therefore becomes 30000 ms, both for waiting on a pooled
		// connection and for opening a socket.
		fHttpClient.getParams().setConnectionManagerTimeout(PreferencesHolder.INSTANCE.getConnectTimeout() * 1000);
		fHttpClient.getHttpConnectionManager().getParams().setConnectionTimeout(
				PreferencesHolder.INSTANCE.getConnectTimeout() * 1000);
		fHttpClient.getParams().setSoTimeout(PreferencesHolder.INSTANCE.getReadTimeout() * 1000);

		// Add the listener to handle NTLM credentials
		CustomNTLM.init(fHttpClient, false);

		// Preemptive authentication is turned off if either the user option or the preference asks
		// for it.
		boolean disablePreemptiveAuth= UserOptions.CIC_HTTP_DISABLE_PREEMPTIVATE_AUTHENTICATION.isSet();
		disablePreemptiveAuth|= PreferencesHolder.INSTANCE.isHttpPreemptiveAuthenticationDisabled();
		if (disablePreemptiveAuth) {
			fHttpClient.getParams().setAuthenticationPreemptive(false);
			dlTrace.getLog().info(Messages.HttpClientDownloadHandler_disablingPreemptiveAuthenticationAsConfigured);
		}
		else {
			// initially enable preemptive auth to enable us to detect when mixing authentication
			// schemes will not work
			fHttpClient.getParams().setAuthenticationPreemptive(true);
		}
		
		// With stale checking off, the pool does not probe a pooled connection before each
		// request.
		cm.getParams().setTcpNoDelay(true);
		cm.getParams().setStaleCheckingEnabled(false);
        // A positive thread count sets the per-host limit and makes the total limit at least 20.
        // For example, 8 threads give 8 per host and 20 overall, and 30 threads give 30 and 30.
        // With zero or fewer threads the pool keeps its library defaults.
        int threads= UserOptions.getAddThreads();
        HttpConnectionManagerParams params= cm.getParams();
        if (threads > 0) {
        	UserOptions.CIC_REPO_ADD_THREADS.set(threads);
        	params.setDefaultMaxConnectionsPerHost(threads);
        	int maxTotalConnections= Math.max(threads, 20);
        	params.setMaxTotalConnections(maxTotalConnections);
        }
        
    	// When the credential store is cleared, the client also forgets its cached host
    	// credentials, proxy credentials and cookies, so the next request has to authenticate
    	// again.
    	CredentialStore.INSTANCE.addCredentialStoreListener(new CredentialStore.ICredentialStoreListener() {
    		public void clearCachedCredentials() {
    			fHttpClient.getState().clearCredentials();
    			fHttpClient.getState().clearProxyCredentials();
    			fHttpClient.getState().clearCookies();
    		}

			// Reports a saved credential when the client holds either a host or a proxy credential
			// under the any-scope match.
			public boolean isAnyCredentialSaved() {
				AuthScope authScope= new AuthScope(AuthScope.ANY);
				if (fHttpClient.getState().getCredentials(authScope) == null &&
						fHttpClient.getState().getProxyCredentials(authScope) == null) {
					return false;
				}
				return true;
			}
    	});
    	
        // A zero idle timeout closes every idle pooled connection, so later requests open fresh
        // ones.
        NonsecureConnectionManager.INSTANCE.addListener(new NonsecureConnectionManager.IDropConnectionsListener() {
        	public void dropConnections() {
				cm.closeIdleConnections(0);
        	}
        });
        
        //Proxy support
		proxySupport= new ProxySupport(true, true, true);
    }
    
    /**
     * Exposes the shared client to code outside this class as well.
     */
    public static HttpClient getHttpClient() {
    	return fHttpClient;
    }
    
	/**
	 * The client that requests run on: host and proxy setup and execution all go through it, so a
	 * subclass can supply its own.
	 */
	protected HttpClient getRequestHttpClient() {
		return fHttpClient;
	}
    
	public ProxySupport getProxySupport() {
		return proxySupport;
	}
    
    /**
     * The single | evaluates both settings on every call, and either one alone enables the gzip
     * Accept-Encoding header.
     */
    private boolean enableGzipAcceptEncodingOption() {
    	return 
    		UserOptions.CIC_ENABLE_GZIP_HTTP_REQUEST_HEADER.isSet()
    		|
    		PreferencesHolder.INSTANCE.isGzipAcceptEncodingEnabled();
    }
    
    /**
     * Runs first in the static initializer, before the protocols and the client are set up.
     */
    protected static void initLogging() {
		HttpClientLogging.init();
	}

	/**
	 * A context whose only effect happens in init: it clears the client's HTTP proxy host and
	 * proxy credentials. It tracks no host, so it never reports a canceled prompt and counts no
	 * prompts.
	 */
	static class NoHttpClientProxy extends AuthenticationContext {
		
		public static void clearHttpProxyInfo(HttpClient httpClient) {
			httpClient.getHostConfiguration().setProxyHost(null);
			if (DownloadHandlerUtil.traceProxySettings.enabled) {
				DownloadHandlerUtil.traceProxySettings.println("Cleared httpClient proxyHost: {0}.", //$NON-NLS-1$
						httpClient.getHostConfiguration().toString());
			}
			// Proxy credentials are dropped together with the proxy host, so none remain on the
			// client for a request that goes without an HTTP proxy.
			httpClient.getState().clearProxyCredentials();
			if (DownloadHandlerUtil.traceProxySettings.enabled) {
				DownloadHandlerUtil.traceProxySettings.println("Remaining credentials after clearing httpClient proxy Credentials: {0}.", //$NON-NLS-1$
						httpClient.getState().toString());
			}
		}		
		
		/**
		 * Returns itself so that it can be created, initialized and added to a composite in one
		 * expression.
		 */
		NoHttpClientProxy init(HttpClient httpClient) {
			clearHttpProxyInfo(httpClient);
			return this;
		}

		public boolean checkThreadCanceled(boolean reset) {
			return false;
		}
		public int getAskedCount() {
			return 0;
		}		
	}
	
	/**
	 * Points the shared client at the request's host and registers that host, keyed by host name
	 * and port, with the shared authenticator for the lifetime of the context. Request outcomes
	 * are reported per host, and release must be called to unregister the host.
	 */
	static class HttpClientAuthContext extends AuthenticationContext {
		private HostInfo hostInfo;

		public HttpClientAuthContext init(HttpClient httpClient, HttpHost httpHost) {
			hostInfo= new HostInfo(httpHost.getHostName(), httpHost.getPort());
			httpClient.getHostConfiguration().setHost(httpHost);
			if (DownloadHandlerUtil.traceProxySettings.enabled) {
				DownloadHandlerUtil.traceProxySettings.println("Set httpClient Host: {0}.", //$NON-NLS-1$
						httpClient.getHostConfiguration().toString());
			}
			HttpCredentialsProvider.INSTANCE.getAuthenticator().addHostInfo(hostInfo);	
			return this;
		}

		@Override
		public void release() {
			HttpCredentialsProvider.INSTANCE.getAuthenticator().removeHostInfo(hostInfo);	
		}		
		@Override
		public void onState(RequestStatus state, Throwable t) {
			// The base class handles the state first, and then the result is recorded for this
			// host.
			super.onState(state, t);
			// record the request result for this host with the authenticator
			HttpCredentialsProvider.INSTANCE.getAuthenticator().setResult(hostInfo, state);
		}
				
		/**
		 * Asks the authenticator whether a credential prompt for this host was canceled. The reset
		 * flag is passed through unchanged.
		 */
		public boolean checkThreadCanceled(boolean reset) {
			return HttpCredentialsProvider.INSTANCE.getAuthenticator().checkThreadCanceled(hostInfo, reset);
		}
		
		public int getAskedCount() {
			return HttpCredentialsProvider.INSTANCE.getAuthenticator().getAskedCount();
		}
	}
	
	/**
	 * The HTTP proxy counterpart of the host context: it sets the proxy host and port on the
	 * shared client and registers the proxy with the authenticator until released.
	 */
	static class HttpClientProxyAuthContext extends AuthenticationContext {
		private ProxyInfo proxyInfo;

		public HttpClientProxyAuthContext init(HttpClient httpClient, ProxyInfo curProxyInfo) {
			proxyInfo= curProxyInfo;
			ProxyHost proxyHost = new ProxyHost(curProxyInfo.getHost(), curProxyInfo.getPort());
			httpClient.getHostConfiguration().setProxyHost(proxyHost);
			if (DownloadHandlerUtil.traceProxySettings.enabled) {
				DownloadHandlerUtil.traceProxySettings.println("Set httpClient proxyHost: {0}.", //$NON-NLS-1$
						httpClient.getHostConfiguration().toString());
			}
			HttpCredentialsProvider.INSTANCE.getAuthenticator().addHostInfo(proxyInfo);		
			return this;
		}

		@Override
		public void release() {
			HttpCredentialsProvider.INSTANCE.getAuthenticator().removeHostInfo(proxyInfo);	
		}		
		@Override
		public void onState(RequestStatus state, Throwable t) {
			super.onState(state, t);
			HttpCredentialsProvider.INSTANCE.getAuthenticator().setResult(proxyInfo, state);
		}
		
		public boolean checkThreadCanceled(boolean reset) {
			return HttpCredentialsProvider.INSTANCE.getAuthenticator().checkThreadCanceled(proxyInfo, reset);
		}		

		public int getAskedCount() {
			return HttpCredentialsProvider.INSTANCE.getAuthenticator().getAskedCount();
		}
	}

	/**
	 * Builds the context for one request. The target host is always included. Then one of three
	 * cases applies: a SOCKS context with the client's HTTP proxy cleared, an HTTP proxy context
	 * with SOCKS cleared, or no proxy of either kind when the preference says no proxy or the
	 * proxy host is empty. Each branch resets the other proxy kind, so settings left by an earlier
	 * request do not carry over. The caller must release the returned composite.
	 */
	private AuthenticationContext getAuthenticationContext(HttpHost httpHost) {
		String protoScheme= httpHost.getProtocol().getScheme();
		ProxyInfo pi= PreferencesHolder.INSTANCE.getProxyInfo(protoScheme);
		// Pooled connections keep the SOCKS route they were opened on: a change of it drops the idle ones.
		String socks= System.getProperty("socksProxyHost") + ':' + System.getProperty("socksProxyPort"); //$NON-NLS-1$ //$NON-NLS-2$

		AuthenticationContext.CompositeAuthContext cac= new AuthenticationContext.CompositeAuthContext();
		cac.add(new HttpClientAuthContext().init(getRequestHttpClient(), httpHost));
		if (!pi.isNoProxy() && pi.getHost().length() != 0) {
			if (pi.useSocks()) {
				cac.add(new AuthenticationContext.SocksAuthenticationContext().init(pi));
				// clear out potential http proxy info from http client
				cac.add(new NoHttpClientProxy().init(getRequestHttpClient()));
			}
			else {
				cac.add(new HttpClientProxyAuthContext().init(getRequestHttpClient(), pi));
				// clear out potential socks proxy info
				AuthenticationContext.NoSocksProxy.INSTANCE.init();
			}
		}
		else {
			// clear out potential proxy info from http client
			cac.add(new NoHttpClientProxy().init(getRequestHttpClient()));
			// clear out potential socks proxy info
			AuthenticationContext.NoSocksProxy.INSTANCE.init();
		}
		// If initializing the contexts above changed the SOCKS host or port, for example on a
		// switch from a SOCKS proxy to none, the idle connections opened over the old route are
		// closed here.
		if (!socks.equals(System.getProperty("socksProxyHost") + ':' + System.getProperty("socksProxyPort"))) { //$NON-NLS-1$ //$NON-NLS-2$
			getRequestHttpClient().getHttpConnectionManager().closeIdleConnections(0);
		}
		
		return cac;
	}
	
	/**
	 * Throws any Throwable, checked or not, without declaring it. The cast to the type parameter
	 * is unchecked, so the original object is thrown as is. The RuntimeException return type lets
	 * a caller write throw rethrowUnchecked(e) so that the compiler sees the path end.
	 */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
	//-----------------------------------------------------------------
	
	private static int retrySocketException(boolean assumeNetworkNotReconnected, SocketException e) {
		// When assumeNetworkNotReconnected is false, only a refused connection stops retries
		// outright, and the other unreachable cases go on to the message checks. The single caller
		// passes true.
		if (assumeNetworkNotReconnected) {
			// don't retry if the host definitely can't be reached
			if (e instanceof NoRouteToHostException ||
				e instanceof PortUnreachableException ||
				e instanceof ConnectException) {
				return RETRY_NEVER;
			}
		}
		else {
			if (e instanceof ConnectException) {
				return RETRY_NEVER;
			}
		}
		
		// A null message becomes empty and ends in RETRY_NORMAL. The checks run in order. For
		// example, "Connection reset by peer" contains "reset" and returns RETRY_ALWAYS before any
		// other pattern is tried.
		String message= e.getMessage();
		String msg= message != null ? message.toLowerCase() : ""; //$NON-NLS-1$
		if (msg.indexOf(RESET_CONNECTION) != -1) {
			return RETRY_ALWAYS;
		}
		if (msg.indexOf(SOFTWARE_CONNECTION_ABORT) != -1) {
			return RETRY_ALWAYS;
		}

		if (msg.indexOf(UNRECOGNIZED_WINDOWS_SOCKET_ERROR) != -1) {
			return RETRY_ALWAYS;
		}
		if (msg.indexOf(SYSTEM_CALL_INVALID_PARAMETER) != -1) {
			return RETRY_ALWAYS;
		}
		
		if (msg.indexOf(SOCKS_SERVER_GENERAL_FAILURE) != -1) {
			return RETRY_NEVER;
		}
		
		if (msg.indexOf(POSSIBLE_INVALID_ADDRESS) != -1) {
			return RETRY_NEVER;
		}
		
		return RETRY_NORMAL;
	}
	
	/**
	 * Maps this client's failures to retry levels. Status exceptions are judged by their HTTP
	 * code, a missing response counts as a dropped connection, and a bad URI counts as an invalid
	 * request. AuthenticationException is tested inside the HttpException branch, ahead of the
	 * generic unexpected-status answer. Anything else falls back to the base handler.
	 */
	@Override
	public DownloadRetryLevel retryLevel(Exception e) {
		if (e instanceof HttpClientStatusException) {
			return HttpClientStatusBasedRetryCode.getStatusCodeRetryCode((HttpClientStatusException) e);
		}
		if (e instanceof NoHttpResponseException) {
			return DownloadRetryLevel.RETRY_LEVEL_NETWORK_TIMEOUT_OR_DROPPED;
		}
		if (e instanceof URIException) {
			return DownloadRetryLevel.RETRY_LEVEL_INVALID_REQUEST;
		}
		if (e instanceof CircularRedirectException) {
			return DownloadRetryLevel.RETRY_LEVEL_RESPONSE_UNEXPECTED_STATUS;
		}
		if (e instanceof HttpException) {
			if (e instanceof AuthenticationException) {
				return DownloadRetryLevel.RETRY_LEVEL_BUG;
			}
			return DownloadRetryLevel.RETRY_LEVEL_RESPONSE_UNEXPECTED_STATUS;
		}
		return super.retryLevel(e);
	}
	
	/**
	 * The retry policy that initMethod installs on each method. It refuses after the request or a
	 * credential prompt has been canceled. It decides socket errors through retrySocketException
	 * and refuses SSL security failures. In every other case, both the base RequestRetryHandler,
	 * which is given a limit of 3, and the library default handler must agree to retry.
	 */
	private static class MethodRetryHandler extends RequestRetryHandler implements HttpMethodRetryHandler {
		// check for any failure we want to retry on and then pass to default retry handler to limit
		// the number of retries
		private final HttpMethodRetryHandler defaultHandler= new DefaultHttpMethodRetryHandler(1000, false);
		private final IHasIsCanceled cancelMonitor;

		public MethodRetryHandler(AuthenticationContext authContext, IHasIsCanceled cancelMonitor) {
			super(authContext, cancelMonitor, 3);
			this.cancelMonitor = cancelMonitor;
		}
		
		public boolean retryMethod(HttpMethod method, IOException exception, int executionCount) {
			if (cancelMonitor.isCanceled()) {
				// no retry
				return false;
			}
			if (exception instanceof DownloadCanceledException) {
				// no retry
				return false;
			}
			
			// Passing false leaves the authenticator's cancel flag in place for doExecuteMethod,
			// which reads it with a reset afterwards.
			if (authContext.checkThreadCanceled(false)) {
				// no retry if auth was canceled
				return false;
			}
			
			if (exception instanceof SocketException) {
				SocketException ioe= (SocketException) exception;
				// Always true here, so refused, unroutable and unreachable-port failures are never
				// retried.
				boolean assumeNetworkNotReconnected= true;
				int retrySocketExceptionCode= retrySocketException(assumeNetworkNotReconnected, ioe);
				if (retrySocketExceptionCode == RETRY_ALWAYS) {
					return true;
				}
				if (retrySocketExceptionCode == RETRY_NEVER) {
					return false;
				}
			}
			if (exception instanceof SSLException) {
				SSLException sslException= (SSLException) exception;
				if (DownloadHandlerDefaultRetryLevel.isSSLSecurityException(sslException)) {
					return false;
				}
			}

			try {
				// getURI can throw URIException, which is an IOException, and the catch below
				// turns that into no retry. The default handler, built with a count of 1000 and
				// with retry after the request was sent disabled, mostly refuses requests already
				// sent and error types it treats as final. The attempt limit therefore comes from
				// the base handler.
				boolean retry= super.shouldRetry(method, method.getURI().toString(), exception, executionCount);
				
				// the default handler is not consulted for socket timeouts
				if (!(exception instanceof SocketTimeoutException)) {
					retry= retry && defaultHandler.retryMethod(method, exception, executionCount);
				}
				return retry;
			} catch (IOException e) {
				return false;
			}
		}

	}
	
	/**
	 * Prepares a method before each execution, including again after every redirect hop. It clears
	 * a cached request line so that the current URI is used. It installs a fresh retry handler
	 * bound to the given auth context and cancel monitor. It disables the library's redirect
	 * following because doExecuteMethod follows redirects itself, with loop detection and a
	 * context per host.
	 */
	private void initMethod(HttpMethod method, AuthenticationContext authContext, IHasIsCanceled cancelMonitor) throws URIException {
		if (method instanceof MethodMessageHelper.IMethodWithRequestLine) {
			MethodMessageHelper.IMethodWithRequestLine withRequestLine= (MethodMessageHelper.IMethodWithRequestLine)method;
			withRequestLine.resetRequestLine();
		}
		method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new MethodRetryHandler(authContext, cancelMonitor));
		method.setFollowRedirects(false);

		// Sends the default locale string captured at class load, for example en_US.
		method.setRequestHeader(ACCEPT_LANGUAGE, LOCALE);
		String userAgent= HttpUserAgent.INSTANCE.getUserAgent();
		if (userAgent != null) {
			method.setRequestHeader("User-Agent", userAgent); //$NON-NLS-1$
		}
		
		//indicate that we are only interested in gzip
		addGzipAcceptEncodingHeader(method);
	}
	
	
	private static final String XML= "xml"; //$NON-NLS-1$
	private static final String CIC= "cic"; //$NON-NLS-1$
	private static final String REPOSITORY_XML= "repository.xml"; //$NON-NLS-1$
	/**
	 * By default only paths ending in repository.xml ask for gzip. The user option widens this to
	 * any simple file name with the xml extension and exactly one dot.
	 */
	private static boolean enableGzipForPath(String string) {
		if (UserOptions.CIC_ENABLE_GZIP_HTTP_REQUEST_HEADER_FOR_XML.isSet()) {
			return enableGzipForPathXml(string);
		}
		return string.endsWith(REPOSITORY_XML);
	}
	/**
	 * For example, "repository.xml" has one dot and passes, while "site.v2.xml" has two and fails.
	 * The loop stops counting as soon as a second dot is seen.
	 */
	private static boolean enableGzipForPathXml(String string) {
		final String str= PathUtil.getSimpleName(string);
		if (!PathUtil.hasExtension(str, XML, true)) {
			return false;
		}
		int dotCount= 0;
		for (int i= 0; i < str.length() && dotCount <= 1; i++) {
			final char ch= str.charAt(i);
			if (ch == '.') {
				++dotCount;
			}
		}
		if (dotCount != 1) {
			return false;
		}
		return true;
	}
	
	/**
	 * The Range check depends on call order. openStreamAtRange sets Range before executeMethod
	 * runs initMethod, so ranged GETs never ask for gzip.
	 */
	public void addGzipAcceptEncodingHeader(HttpMethod method) throws URIException {
		Header header= method.getRequestHeader(RANGE);
		if (header != null) {
			// gzip compressed archive cannot be used for range requests
			return;
		}
		String path= method.getPath();
		
		if (enableGzipAcceptEncodingOption()
			&&
			enableGzipForPath(path)) {
			method.addRequestHeader(ACCEPT_ENCODING, GZIP);
		}
	}
	
	/**
	 * Both download variants delegate to the shared helper, which reads through this class's
	 * openStreamAtRange.
	 */
	protected IContentInfo implementDownload(DownloadHandlerRequest.DownloadRequest request, ITransferMonitor transferPerformance, long[] outBytesRead) throws MalformedURLException,
			IOException,
			FileNotFoundException {
		return DownloadHandlerUtil.downloadUsingOpenStreamAtRange(this, request, transferPerformance, outBytesRead);
	}


	protected IContentInfo implementDownload(DownloadHandlerRequest.DownloadSinkRequest request, ITransferMonitor transferPerformance,
			long[] outBytesRead) throws MalformedURLException, FileNotFoundException, UnknownHostException,
			DownloadException, IOException {
		return DownloadHandlerUtil.downloadUsingOpenStreamAtRange(this, request, transferPerformance, outBytesRead);
	}
	
	/**
	 * Carries the executed method and its status code. The message combines the status text and
	 * the code, for example "Not Found (404)".
	 */
	public static class HttpClientStatusException extends DownloadStatusException {

		private final int statusCode;
		private final HttpMethod method;
		
		HttpClientStatusException(HttpMethod method, int statusCode) {
			super(NLS.bind("{0} ({1})", method.getStatusText(), statusCode)); //$NON-NLS-1$
			this.statusCode = statusCode;
			this.method= method;
		}
		
		public int getHttpStatusCode() {
			return statusCode;
		}

		public HttpMethod getMethod() {
			return method;
		}

		public Object getProtocolCode() {
			return statusCode;
		}

	}
	
	/**
	 * Owns the method, and so its pooled connection, until it is closed. Both close paths set
	 * method to null after releasing it, so a second close does nothing further.
	 */
	static class HttpClientByteRangeMonitorInputStream extends ByteRangeMonitorInputStream {
		private HttpMethod method;

		public HttpClientByteRangeMonitorInputStream(String source, HttpMethod method, InputStream in, ByteRange requestedRange, ByteRange effectiveRange, long actualSize) {
			super(source, in, requestedRange, effectiveRange, actualSize);
			
			this.method = method;
		}
		
		/**
		 * .toString() prints the url for debugging
		 */
		@Override
		public String toString() {
			return source;
		}
		
		/**
		 * At end of body the response has been fully read, so closing the input and releasing the
		 * method returns the connection to the pool for reuse.
		 */
		protected void doCloseAtEOF() throws IOException {
			try {
				if (in != null) {
					in.close();
				}
				
			}
			finally {
				if (method != null) {
					dlTraceHappy.println("releasing connection for stream :"+toString()); //$NON-NLS-1$
					method.releaseConnection();
					method = null;
				}
			}
		}
		
		/**
		 * Closing early aborts the method instead of reading the rest of the body, which drops the
		 * connection. The release in finally runs even if abort throws.
		 */
		protected void doCloseBeforeEOF() {
			if (method != null) {
				try {
					dlTrace.println("aborting get:"+toString()); //$NON-NLS-1$
					method.abort();
				}
				finally {
					method.releaseConnection();
					method = null;
				}
			}
		}
	}
	

	
	/**
	 * Executes the method, following redirects and tracking the traversed urls.
	 */
	private int executeMethod(DownloadHandlerRequest request, HttpMethod method) throws HttpException, IOException {
		// The context created here covers only the first host. Redirect hops create their own
		// contexts inside doExecuteMethod. The finally releases this context on every outcome.
		URI uri = method.getURI();
		HttpHost httpHost = new HttpHost(uri);
		AuthenticationContext ac = getAuthenticationContext(httpHost);
		IHasIsCanceled cancelMonitor = getCancelMonitor(request);
		initMethod(method, ac, cancelMonitor);
		
			// Holds the URL strings already requested in this call chain, in order, for redirect
			// loop detection.
			Set traversedUrls = new LinkedHashSet(); //preserve order for debug aid
		try {
			return doExecuteMethod(request, method, ac, traversedUrls, cancelMonitor);
		}
		
		finally {
			traversedUrls.clear();
			ac.release();
		}
	}

	/**
	 * Executes the method and recursively follows redirects, failing on circular redirection.
	 */
	private int doExecuteMethod(DownloadHandlerRequest request, HttpMethod method, AuthenticationContext ac, Set traversedUrls, IHasIsCanceled cancelMonitor) throws HttpException, IOException {
		// URLs are compared as exact strings. A chain such as A to B to A therefore fails here
		// instead of looping.
		if (traversedUrls.contains(method.getURI().toString())) {
			throw new CircularRedirectException("Detected circular redirection: "+method.getURI().toString()); //$NON-NLS-1$
		}
		
		if (cancelMonitor.isCanceled()) {
			throw DownloadCanceledException.create(request, null);
		}
		
		IDownloadListener fire= DownloadEvents.getFire(request.getDownloadContext());
		
		traversedUrls.add(method.getURI().toString());
		final IDownloadListener.Access access= getAccess(request, method);
		// Forwards unauthorized responses seen during execution to the download listener. The
		// listener is registered on the global event source only for the duration of this hop and
		// is removed in the finally.
		HttpClientEvents.HttpClientListener httpListener= new HttpClientEvents.HttpClientListener(){
			public void onEvent(HttpClientEvents.HttpClientEvent event) {
				if (event instanceof HttpClientEvents.UnauthorizedEvent) {
					fire.receivedUnauthorizedResponse(access);
				}
				super.onEvent(event);
			}
		};
		HttpClientEvents.INSTANCE.addListener(httpListener);
		
		DownloadCanceledException canceledWithoutException= null;
		int rc= -1;
		try {
			fire.beforeSendRequest(access);
			
			rc= doExecuteHandleIllegalStateException(method);

			// A credential prompt canceled during execution ends the request even though a status
			// came back. The exception is held and thrown after the try because
			// DownloadCanceledException is an IOException: thrown inside, it would be caught below
			// and run through the cancel handling a second time.
			if (ac.checkThreadCanceled(true)) {
				ac.onState(RequestStatus.ASK_CREDENTIAL_CANCELED, null);
				fire.sendRequestCanceled(access);
				canceledWithoutException= DownloadCanceledException.createAuthenticationCanceled(request, new HttpClientStatusException(method, rc));
			}
			else { 
				ac.onState(RequestStatus.SUCCEEDED, null);
				fire.receivedResponse(access, method.getStatusLine());
				// The redirect reuses the same method object. setupRedirection swaps in the new
				// URI, and the method is re-initialized with the new host's context and executed
				// recursively. The last hop's status becomes the result, and the outer context has
				// already recorded success.
				if (isRedirectNeeded(rc)) {
					setupRedirection(method);
		
					HttpHost httpHost = new HttpHost(method.getURI());
					AuthenticationContext acRedirected = getAuthenticationContext(httpHost);
					try {
						initMethod(method, acRedirected, cancelMonitor);
						rc= doExecuteMethod(request, method, acRedirected, traversedUrls, cancelMonitor);
					}
					finally {
						acRedirected.release();
					}
		
		    	}
			}
		}
		catch (HttpException e) {
			handleCancelOfMethodExecution(request, ac, cancelMonitor, access, e);
			throw e;
		}
		catch (IOException e) {
			handleCancelOfMethodExecution(request, ac, cancelMonitor, access, e);
			throw e;
		}
		finally {
			HttpClientEvents.INSTANCE.removeListener(httpListener);
			
		}
		if (canceledWithoutException != null) {
			throw canceledWithoutException;
		}
		return rc;
	}
	
	/**
	 * On an IllegalStateException behind an HTTP proxy with preemptive authentication on,
	 * preemptive authentication is switched off on the client for all later requests, idle
	 * connections are dropped and the call repeats. On the repeat the flag is already off, so a
	 * second IllegalStateException is rethrown and at most one retry happens this way.
	 */
	public int doExecuteHandleIllegalStateException(HttpMethod method) throws IOException, HttpException {
		try {
			return getRequestHttpClient().executeMethod(method);
		}
		catch (IllegalStateException e) {
			HttpHost httpHost = new HttpHost(method.getURI());
			String protoScheme= httpHost.getProtocol().getScheme();
			ProxyInfo pi= PreferencesHolder.INSTANCE.getProxyInfo(protoScheme);
			if (!pi.isNoProxy() && !pi.useSocks() && getRequestHttpClient().getParams().isAuthenticationPreemptive()) {
				getRequestHttpClient().getParams().setAuthenticationPreemptive(false);
				Logger log= dlTrace.getLog();
				if (log.isDebugLoggable()) {
					log.debug(Messages.HttpClientDownloadHandler_retryingAfterDisablingPreemptiveAuthentication, new Object[] { e });
				}
				else {
					dlTrace.getLog().info(Messages.HttpClientDownloadHandler_retryingAfterDisablingPreemptiveAuthentication);
				}
				try {
					Thread.sleep(100);
				}
				catch (InterruptedException e1) {
					// An interrupted pause is only logged, and the retry goes ahead.
					ExceptionUtil.debugLogToReview(e);
				}
				getRequestHttpClient().getHttpConnectionManager().closeIdleConnections(0);
				return doExecuteHandleIllegalStateException(method);
			}
			throw e;
		}
	}
	
	/**
	 * Classifies a failed execution. A canceled credential prompt or a canceled request becomes a
	 * DownloadCanceledException wrapping the original. Any other failure only records the state
	 * and fires the exception event, then returns so that the caller rethrows the original.
	 */
	private void handleCancelOfMethodExecution(DownloadHandlerRequest request, AuthenticationContext ac, IHasIsCanceled cancelMonitor, IDownloadListener.Access access, Exception e) throws DownloadCanceledException {
		IDownloadListener fire= DownloadEvents.getFire(request.getDownloadContext());
		if (ac.checkThreadCanceled(true)) {
			ac.onState(RequestStatus.ASK_CREDENTIAL_CANCELED, null);
			fire.sendRequestCanceled(access);
			throw DownloadCanceledException.createAuthenticationCanceled(request, e);
		}
		else if (cancelMonitor.isCanceled()) {
			ac.onState(RequestStatus.EXCEPTION, e);
			fire.sendRequestCanceled(access);
			throw DownloadCanceledException.create(request, e);
		}
		else {
			ac.onState(RequestStatus.EXCEPTION, e);
			fire.sendRequestException(access, e);
		}
	}
	
	private IDownloadListener.Access getAccess(DownloadHandlerRequest request, HttpMethod method) throws URIException {
		String urlString= method.getURI().toString();
		String protocol= method.getURI().getScheme();
		String host= method.getURI().getHost();
		int port= method.getURI().getPort();
		IDownloadListener.IHostReceiver receiver= IDownloadListener.IReceiverFactory.INSTANCE.createHostReceiver(urlString, protocol, host, port);
		return new IDownloadListener.Access(request, receiver);
	}


	/**
	 * Only 301, 302, 303 and 307 are followed. Every other status, including 304, goes back to the
	 * caller unchanged.
	 */
	private boolean isRedirectNeeded(int rc) {
		switch (rc) {
		case HttpStatus.SC_MOVED_PERMANENTLY:
			// MOVED_PERMANENTLY = 301;
			// TEMPORARY_REDIRECT - 307
			// MOVED_TEMPORARILY = 302;
			// SEE OTHER= 303
		case HttpStatus.SC_MOVED_TEMPORARILY:	
		case HttpStatus.SC_SEE_OTHER:
		case HttpStatus.SC_TEMPORARY_REDIRECT:
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * The connection is released before the URI is replaced so that the same method can run again.
	 * A missing Location header fails with ProtocolException, which openStreamAtRange turns into
	 * DownloadProtocolException. The location is parsed as an already escaped URI string.
	 */
	private void setupRedirection(HttpMethod method) throws URIException, ProtocolException {
		Header header= method.getResponseHeader(LOCATION_RESPONSE_HEADER);
		if (header == null) {
			throw new ProtocolException("HTTP redirect response missing location header"); //$NON-NLS-1$
		}
		method.releaseConnection();
		String location= header.getValue();
		dlTrace.println("Detected redirect response"); //$NON-NLS-1$
		dlTrace.println("Old url: " +method.getURI().toString());  //$NON-NLS-1$
		dlTrace.println("New url: " +location); //$NON-NLS-1$
		//set the new location to be the new URI
		URI newUri = new URI(location, true);
		method.setURI(newUri);
	}

	/**
	 * A missing or empty header gives -1, meaning the length is unknown. A non-numeric value makes
	 * Long.parseLong throw NumberFormatException.
	 */
	private static long getContentLength(HttpMethod method) {
	    Header clHeader= method.getResponseHeader("content-length"); //$NON-NLS-1$
	    String contentLength= clHeader != null ? clHeader.getValue() : null;
		long remoteLength= -1;
		if (contentLength != null && contentLength.length() > 0) {
			remoteLength= Long.parseLong(contentLength);
		}
		return remoteLength;
	}
	
	/**
	 * A missing header or an unparseable date gives 0. Parse failures are logged, not thrown.
	 */
	private static long getLastModified(HttpMethod method) {
	    Header header= method.getResponseHeader("last-modified"); //$NON-NLS-1$
		String value= header != null ? header.getValue() : null;
		long lastModified= 0;
		if (value != null && value.length() > 0) {
			try {
				lastModified= DateUtil.parseDate(value).getTime();
			} catch (Exception e) {
				dlTrace.getLog().error(e);
			}
		}
		return lastModified;
	}
	
	private static String getContentRangeValue(HttpMethod method) {
	    Header h= method.getResponseHeader("content-range"); //$NON-NLS-1$
		return h != null ? h.getValue() : null;
	}
	
	/**
	 * Used for 416 answers, where Content-Range is optional. The required variant below can throw
	 * DownloadProtocolException, which the 206 path handles.
	 */
	private static HttpRangeUtil.ByteContentRange getNonRequiredContentRange(String urlString, HttpMethod method) {
		return HttpRangeUtil.getNonRequiredContentRange(urlString, getContentRangeValue(method));
	}
	
	private static HttpRangeUtil.ByteContentRange getRequiredContentRange(String urlString, HttpMethod method) throws DownloadProtocolException {
		return HttpRangeUtil.getRequiredContentRange(urlString, getContentRangeValue(method));
	}
	
	/**
	 * Opens a GET at the requested byte range. On success the returned stream owns the HTTP
	 * connection and releases it when closed. On the exception paths the body is consumed or the
	 * connection released before the exception leaves. outContentInfo may be null, or it must hold
	 * exactly one slot, which receives the served size.
	 */
	public IDownloadStream openStreamAtRange(DownloadHandlerRequest.OpenStreamForRangeRequest request, ITransferMonitor transferPerformance, IContentInfo[] outContentInfo) throws MalformedURLException, IOException, DownloadProtocolException {
		String urlString = request.getUrlString();
		ByteRange requestedRange = request.getByteRange();
		
		DownloadHandlerUtil.pluginTrace.entering(urlString);
		traceHeartBeat.heartbeat();
		
		if (outContentInfo != null && outContentInfo.length != 1) {
			throw new IllegalArgumentException();
		}
		
		// The anonymous subclass gives the method access to the request that created it.
		MethodMessageHelper.CicGetMethod method = new MethodMessageHelper.CicGetMethod(urlString) {
			protected DownloadHandlerRequest getDownloadRequest() {
				return request;
			}		
		};
		
		try {
			
			// A full range sends no Range header, so the answer should be 200 and may be
			// gzip-encoded.
			if (!requestedRange.isFullRange()) {
				String rangeHeaderValue= HttpRangeUtil.getHttpRangeRequestHeaderValue(requestedRange);
				method.setRequestHeader(RANGE, rangeHeaderValue);
				
				dlTrace.getLog().debug(".. setRequestHeader({0}={1})",   //$NON-NLS-1$
						RANGE, rangeHeaderValue);  
			}
			
			int statusCode = executeMethod(request, method);
			// A 401 that survives execution is thrown as a status exception for retryLevel to
			// classify by its code.
			if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
				throw new HttpClientStatusException(method, statusCode);
			}
			
			// Any other status outside 200 and 206 is drained or aborted below before it is
			// thrown.
			if (statusCode == HttpStatus.SC_NOT_FOUND) {
				// fetch response to consume stream to allow reuse of connection,
				consumeResponseBody(urlString, method);
				throw new FileNotFoundException(urlString);
			}
			if (statusCode != HttpStatus.SC_OK && 
				statusCode != HttpStatus.SC_PARTIAL_CONTENT) {
				Exception e = new HttpClientStatusException(method, statusCode);
				if (statusCode == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE ) {
					HttpRangeUtil.ByteContentRange contentRange = getNonRequiredContentRange(urlString, method);
					long actualSize = contentRange != null ? contentRange.getInstanceLength() : -1;
					String msg = HttpRangeUtil.getContentRangeNotSatisfiableMsg(urlString, requestedRange, actualSize);
					e = new DownloadByteRangeOutOfBoundsException(msg, actualSize, e);
					if (actualSize != -1) {
						try {
							ByteRangeMonitorInputStream.checkForStartOutOfBoundsException(urlString, requestedRange, contentRange.getInstanceLength(), e);
						}
						catch (DownloadByteRangeOutOfBoundsException boe) { //used if it is not the start byte
							e = boe;
						}
					}
				}
				consumeResponseBody(urlString, method);
				DownloadHandlerUtil.pluginTrace.throwing(e);
				// rethrowUnchecked lets e, which is typed as Exception, leave without widening
				// this method's throws clause.
				throw rethrowUnchecked(e);
			}
			
			ByteRange servedRange = null;
			long actualSize;
			long transferSize;
			InputStream identityStream;
			// For example, with "bytes 100-199/1000", actualSize is the instance length 1000 and
			// the served range and transfer size derive from 100-199. A missing or malformed
			// header consumes the body and fails.
			if (statusCode == HttpStatus.SC_PARTIAL_CONTENT) {
			
				HttpRangeUtil.ByteContentRange contentRange = null;
				try {
					contentRange = getRequiredContentRange(urlString, method);
				}
				catch (DownloadProtocolException e) {
					//consume stream as we are in trouble before
					consumeResponseBody(urlString, method);
					throw e;
				}
				assert contentRange != null;

				actualSize = contentRange.getInstanceLength();
				servedRange = HttpRangeUtil.convertContentRangeToByteRange(contentRange);
				transferSize = servedRange.sizeOrUnknown();
				identityStream= method.getResponseBodyAsStream();
			}
			else {
				// A 200 means the whole body is sent from byte 0, even if a partial range was
				// requested.
				assert(statusCode == HttpStatus.SC_OK);
				
				// "get full content and return 200 if cannot satisfy"
				
				if (isCompressedResponse(method)) {
					actualSize = -1;
					servedRange = ByteRange.RANGE_ALL_BYTES;
					identityStream = new BufferedInputStream(new GZIPInputStream(method.getResponseBodyAsStream()));
					transferSize = getContentLength(method);
					dlTrace.getLog().debug("Response is compressed: "+urlString); //$NON-NLS-1$
				}
				else {			
					// For a plain 200, Content-Length is the full size: 5000 gives a served range
					// from 0 with size 5000. Without the header, the range is all bytes and the
					// size is unknown.
					actualSize = getContentLength(method);
					if (actualSize == -1) {
						servedRange = ByteRange.RANGE_ALL_BYTES;
					}
					else {
						servedRange = ByteRange.remainingRange(0, actualSize);
					}
					transferSize = servedRange.sizeOrUnknown();
					identityStream= method.getResponseBodyAsStream();
				}
			}
			if (actualSize == -1) { //this is a legal situation for http 1.1 (see RFC)
				dlTrace.getLog().debug("{0}: Length NOT available");		 //$NON-NLS-1$
			}
			
			// The hook can replace the stream, and whatever it returns is the stream that gets
			// wrapped.
			identityStream = DownloadHooks.openedStreamAtRange(identityStream, request, requestedRange, servedRange, actualSize);

			ByteRange adjustedRequestedRange = requestedRange;
			// The server sent the body from byte 0 although a partial range was asked for, so the
			// range given to the monitor stream is widened to start at 0. It runs up to the
			// requested end when one was given, and otherwise covers all bytes.
			if (statusCode == HttpStatus.SC_OK) {
				if (!requestedRange.isFullRange()) {
					adjustedRequestedRange = requestedRange.extendsToSpecifiedEOF() ?
						ByteRange.remainingRange(0, requestedRange.getEnd()) : 
						ByteRange.RANGE_ALL_BYTES;
				}
			}
			HttpClientByteRangeMonitorInputStream httpRangeInputStream = checkRangesAndwrapMonitorInputStream(method, urlString, adjustedRequestedRange, actualSize, identityStream);
			final IDownloadListener.Access access = getAccess(request, method);
			ProgressInputStream.EmitDownloadEvents emitEvents;
			
			emitEvents = new ProgressInputStream.EmitDownloadEvents(access, DownloadEvents.getFire(request.getDownloadContext()));
			
			// Progress events and transfer measurement wrap the range-monitoring stream, which
			// holds the method.
			ProgressInputStream stream= new ProgressInputStream(emitEvents, httpRangeInputStream, actualSize, transferSize, transferPerformance, true);
			if (outContentInfo != null) {
				// The served range's size is reported when known; an unknown size gives the empty
				// content info.
				long transferLength = servedRange.sizeOrUnknown();
				if (transferLength != -1) {
					SimpleContentInfo ci = new SimpleContentInfo();
					ci.setSize(servedRange.sizeOrUnknown());
					outContentInfo[0] = ci;
				}
				else {
					outContentInfo[0] = ContentInfo.EMPTY_CONTENT_INFO;
				}
			}
			IDownloadStream dlStream = new DownloadStream(urlString, requestedRange, servedRange, stream, isCompressedResponse(method));

			dlTraceHappy.getLog().debug("SUCCESS: opened stream {0} at {1}", //$NON-NLS-1$
					urlString, dlStream); 
			
			DownloadHandlerUtil.pluginTrace.exiting();
			traceHeartBeat.heartbeat();
			return dlStream;
		} 
		catch (ProtocolException pe) {
			method.releaseConnection();
			throw new DownloadProtocolException(pe);
		}
		catch (IOException ioe) {
			method.releaseConnection();
			throw ioe;
		}
	}
	
	/**
	 * The header value is lowercased with the English locale, so "GZIP" matches. Other encodings,
	 * such as deflate, count as uncompressed.
	 */
	private boolean isCompressedResponse(HttpMethod method) {
		Header header = method.getResponseHeader(CONTENT_ENCODING);
		if (header != null && GZIP.equals(header.getValue().toLowerCase(Locale.ENGLISH))) {
			return true;
		}
		return false;
	}
		
	/**
	 * The start check runs first, so a start beyond actualSize is reported as such and not as a
	 * failure to find an effective range. On either failure the body is consumed or aborted, which
	 * releases the connection, and the exception is rethrown.
	 */
	private HttpClientByteRangeMonitorInputStream checkRangesAndwrapMonitorInputStream(HttpMethod method, String urlString, ByteRange requestedRange, long actualSize, InputStream inputStream) throws DownloadRangeNotSatisfiableException {
		ByteRange effectiveRange= null;
		try {
			// check for start range out of bounds before checking for effective ranges
			ByteRangeMonitorInputStream.checkForStartOutOfBoundsException(urlString, requestedRange, actualSize, null);
			effectiveRange= ByteRangeMonitorInputStream.checkAndGetEffectiveRange(urlString, requestedRange, actualSize);
		}
		catch (DownloadRangeNotSatisfiableException e) {
			consumeResponseBody(urlString, method);
			throw e;
		}

		return new HttpClientByteRangeMonitorInputStream(urlString, method, inputStream, requestedRange, effectiveRange, actualSize);
	}

	private void consumeResponseBody(String urlString, final HttpMethod method) {
		long contentLength= getContentLength(method);
		// Small bodies are drained so that the pooled connection stays reusable, and large ones
		// are aborted instead. For example, 10000 bytes aborts, while 1500 bytes or an unknown
		// length (-1) is read to the end. Both paths release the method.
		boolean abort= contentLength >  2 * 1024; //abort if bigger than 2k
		if (abort) {
			try {
				dlTrace.getLog().debug("aborting get: {0}", urlString); //$NON-NLS-1$
				method.abort();
			}
			finally {
				method.releaseConnection();
			}
			
		}
		else {
			try {
				InputStream is= method.getResponseBodyAsStream();
				if (is != null) {
					byte buf[]= new byte[4*1024];
					// Read errors are only traced; the finally still releases the connection.
					while ( (is.read(buf)) != -1) {
						//nothing, just consume data
					}
				}
			} catch (IOException ioe) {
				DownloadHandlerUtil.pluginTrace.catching(ioe);
			}
			finally {
				method.releaseConnection();
			}
		}
	}

	/**
	 * The public entry goes through the base class's privateOpenStream.
	 */
	public InputStream openStream(DownloadHandlerRequest.OpenStreamRequest request, ITransferMonitor transferPerformance, IContentInfo[] outContentInfo) throws MalformedURLException, DownloadException, IOException, FileNotFoundException, UnknownHostException {
		return super.privateOpenStream(request, transferPerformance, outContentInfo);
	}
	
	/**
	 * Reads the whole resource as an all-bytes range request, linked to the original request as
	 * its parent, and hands back only the input stream.
	 */
	protected InputStream implementOpenStream(DownloadHandlerRequest.OpenStreamRequest request, ITransferMonitor transferPerformance, IContentInfo[] outContentInfo) throws IOException {
		DownloadHandlerRequest.OpenStreamForRangeRequest rangeRequest = DownloadHandlerRequest.FACTORY.createOpenStreamForRange(request.getDownloadContext(), request.getUrlString(), ByteRange.RANGE_ALL_BYTES);
		rangeRequest.setParentRequest(request); //link the range request to the original request
		
		IDownloadStream dlStream = openStreamAtRange(rangeRequest, transferPerformance, outContentInfo);
		return dlStream.getInputStream();
	}

	/**
	 * A HEAD request after redirects: 404 gives false, 200 gives true, and any other status
	 * throws. The finally releases the connection on every path.
	 */
	public boolean implementExists(DownloadHandlerRequest.ExistsRequest request) throws MalformedURLException, IOException, UnknownHostException {
		String urlString = request.getUrlString();
		
		DownloadHandlerUtil.pluginTrace.entering(urlString);
		traceHeartBeat.heartbeat();
		
		MethodMessageHelper.CicHeadMethod method = new MethodMessageHelper.CicHeadMethod(urlString) {
			protected DownloadHandlerRequest getDownloadRequest() {
				return request;
			}		
		};
		try {
			boolean exists = true;
			int statusCode = executeMethod(request, method);
			if (statusCode == HttpStatus.SC_NOT_FOUND) {
				exists = false;
			}
			else if (statusCode != HttpStatus.SC_OK) {
				throw new HttpClientStatusException(method, statusCode);
			}

			if (dlTraceHappy.enabled) {
				if (exists) {
					dlTraceHappy.println("SUCCESS: stream {0} exists, response={1}", //$NON-NLS-1$
						urlString, Integer.toString(statusCode));
				}
				else {
					dlTraceHappy.println("SUCCESS: stream {0} does NOT exist, response={1}", //$NON-NLS-1$
						urlString, Integer.toString(statusCode));
				}
			}
			DownloadHandlerUtil.pluginTrace.exiting(Boolean.valueOf(exists));

			return exists;
		} catch (IOException e) {
			DownloadHandlerUtil.rethrowExpectedException(e);
			DownloadHandlerUtil.pluginTrace.catching(e);
			dlTrace.println( "exists() Catching exception: {0} : {1}.", urlString, e.getClass().toString() + ':' + e.toString());  //$NON-NLS-1$
			DownloadHandlerUtil.pluginTrace.println("... rethrowing"); //$NON-NLS-1$
			throw e;
		}

		finally {
			method.releaseConnection();
			traceHeartBeat.heartbeat();
		}
	}

	/**
	 * Property queries are supported through HEAD requests.
	 */
	public boolean canQueryProperties() {
		return true;
	}
	
	/**
	 * A HEAD request: 404 becomes FileNotFoundException and any status other than 200 throws. The
	 * size comes from Content-Length (-1 if absent), and the last-modified time is 0 when the
	 * header is absent or unparseable.
	 */
	protected DownloadProperties implementQueryProperties(DownloadHandlerRequest.QueryContentInfoRequest request) throws MalformedURLException, FileNotFoundException, UnknownHostException, IOException {
		String urlString = request.getUrlString();
		
		DownloadHandlerUtil.pluginTrace.entering(urlString);
		traceHeartBeat.heartbeat();
		
		MethodMessageHelper.CicHeadMethod method = new MethodMessageHelper.CicHeadMethod(urlString) {
			protected DownloadHandlerRequest getDownloadRequest() {
				return request;
			}
		};
		try {
			DownloadProperties dlp = new DownloadProperties();
			int statusCode = executeMethod(request, method);
			if (statusCode == HttpStatus.SC_NOT_FOUND) {
				throw new FileNotFoundException(urlString);
			}
			else if (statusCode != HttpStatus.SC_OK) {
				throw new HttpClientStatusException(method, statusCode);
			}
			
			long size = getContentLength(method);
			long lastModified = getLastModified(method);
			
			dlp.setContentInfo(new SimpleContentInfo(size));
			dlp.setLastModified(lastModified);

			if (dlTraceHappy.enabled) {
				dlTraceHappy.getLog().debug("SUCCESS: queryProperties {0} exists, received={1}", urlString, dlp);	 //$NON-NLS-1$
			}
			return dlp;
		} catch (IOException e) {
			DownloadHandlerUtil.rethrowExpectedException(e);
			DownloadHandlerUtil.pluginTrace.catching(e);
			dlTrace.println( "queryInfo() Catching exception: {0} : {1}.", urlString, e.getClass().toString() + ':' + e.toString());  //$NON-NLS-1$
			DownloadHandlerUtil.pluginTrace.println("... rethrowing"); //$NON-NLS-1$
			throw e;
		}

		finally {
			method.releaseConnection();
			traceHeartBeat.heartbeat();
		}
	}
	
	/**
	 * Request object for a form POST. It carries the context and pairs for events and cancel
	 * checks, and its description is "post-name-value-pairs:" followed by the URL.
	 */
	public static final class PostMessageNameValuePairsRequest extends DownloadHandlerRequest {

		private final NameValuePair[] fPairs;
		
		protected PostMessageNameValuePairsRequest(IDownloadContext ctxt, String urlString, NameValuePair[] pairs) {
			super(ctxt, urlString);
			fPairs= pairs;
		}
		
		@Override
		public String toString() {
			return "post-name-value-pairs:" + getUrlString (); //$NON-NLS-1$
		}

		public NameValuePair[] getNameValuePairs() {
			return fPairs;
		}
	
	    public String getLocalizedRequest() {
	    	return toString();
	    }


	}
	
	
	
	/**
	 * Posts form pairs and accepts only a final 200. The response body is saved to a temporary
	 * file that belongs to the caller, with deleteOnExit as a backstop. The connection is released
	 * in the finally after the body has been read.
	 */
	public File sendPostMessage(IDownloadContext ctxt, String urlString, NameValuePair[] pairs) throws HttpException, IOException {
		assert (urlString != null);
		
		DownloadHandlerUtil.pluginTrace.entering(urlString);
		traceHeartBeat.heartbeat();

		PostMethod method= createAndInitializePostMethod(urlString);
		PostMessageNameValuePairsRequest request = new PostMessageNameValuePairsRequest(ctxt, urlString, pairs);

		method.setDoAuthentication(true);
		
		try {
			// With null pairs, no form body is set.
			if (pairs != null) {
				method.setRequestBody(pairs);
			}
			// executeMethod runs initMethod again with this request's cancel monitor, replacing
			// the retry handler installed when the method was created.
			int statusCode = executeMethod(request, method);
			if (statusCode != HttpStatus.SC_OK) {
				throw new HttpClientStatusException(method, statusCode);
			}
			
			if (dlTraceHappy.enabled) {
				dlTraceHappy.println("SUCCESS: Post succeeded {0}, response={1}",   //$NON-NLS-1$
						urlString, Integer.toString(statusCode));  
			}
			
			File responseFile= readResponse(method);
			
			DownloadHandlerUtil.pluginTrace.exiting();
			
			return responseFile;
		}
		finally {
			method.releaseConnection();
			traceHeartBeat.heartbeat();
		}
	}

	/**
	 * Request object for a POST with a streamed body. Its description is "post:" followed by the
	 * URL.
	 */
	public static final class PostMessageRequest extends DownloadHandlerRequest {
		protected PostMessageRequest(IDownloadContext ctxt, String urlString) {
			super(ctxt, urlString);
		}
		
		@Override
		public String toString() {
			return "post:" + getUrlString (); //$NON-NLS-1$
		}

	    public String getLocalizedRequest() {
	    	return toString();
	    }

	}
	
	/**
	 * Same flow as the form variant, except that contentIn is sent as the request entity.
	 */
	public File sendPostMessage(IDownloadContext ctxt, String urlString, InputStream contentIn) throws HttpException, IOException {
		assert (urlString != null);
		
		DownloadHandlerUtil.pluginTrace.entering(urlString);
		traceHeartBeat.heartbeat();

		PostMethod method= createAndInitializePostMethod(urlString);
		PostMessageRequest request = new PostMessageRequest(ctxt, urlString);

		method.setDoAuthentication(true);
		
		try {
			InputStreamRequestEntity isrEntity= new InputStreamRequestEntity(contentIn);
			method.setRequestEntity(isrEntity);
			
			int statusCode = executeMethod(request, method);
			if (statusCode != HttpStatus.SC_OK) {
				throw new HttpClientStatusException(method, statusCode);
			}
			
			if (dlTraceHappy.enabled) {
				dlTraceHappy.println("SUCCESS: Post succeeded {0}, response={1}",   //$NON-NLS-1$
						urlString, Integer.toString(statusCode));  
			}
			
			File responseFile= readResponse(method);
			
			DownloadHandlerUtil.pluginTrace.exiting();
			
			return responseFile;
		}
		finally {
			method.releaseConnection();
			traceHeartBeat.heartbeat();
		}
		
	}

	/**
	 * Creates a POST prepared for its host with a cancel monitor that never cancels. Callers of
	 * sendPostMessage get it re-initialized with their own request's monitor.
	 */
	public PostMethod createAndInitializePostMethod(String urlString) throws URIException {
		PostMethod method= new PostMethod(urlString);

		HttpHost httpHost = new HttpHost(method.getURI());
		AuthenticationContext ac = getAuthenticationContext(httpHost);
		initMethod(method, ac, NullHasIsCanceledMonitor.INSTANCE);
		return method;
	}
	
	/**
	 * The raw body is written to a file first and then decompressed if gzip-encoded. Whichever
	 * file results is marked for deletion on exit.
	 */
	private File readResponse(HttpMethod method) throws IOException {
		File file= readRawResponse(method);
		file= uncompressRawResponseIfRequired(method, file);
		
		file.deleteOnExit(); //just in case the caller doesn't clean up
		
		return file;
	}
	
	/**
	 * Runs only for a gzip response with a non-empty file. The compressed file is deleted in the
	 * finally on both outcomes. On failure the partial output is deleted as well, so no file
	 * remains and the exception propagates. The method returns either the input file or the new
	 * decompressed one.
	 */
	public File uncompressRawResponseIfRequired(HttpMethod method, File file) throws IOException {
		if (isCompressedResponse(method) && file.length() > 0) {
			File gunzipFile= File.createTempFile("cic",null); //$NON-NLS-1$
			OutputStream os= null;
			InputStream is= null;
			try {
				is= new BufferedInputStream(new FileInputStream(file));
				os= new BufferedOutputStream(new FileOutputStream(gunzipFile));
				Util.gunzipAndCopy(is, os);
			}
			catch (IOException ex) {
				FileUtil.delete(gunzipFile);
				throw ex;
			}
			finally {
				FileUtil.close(is);
				FileUtil.close(os);
				FileUtil.delete(file);
			}
			file= gunzipFile;
		}
		return file;
	}
	
	/**
	 * Copies the body into a new temporary file with the "cic" prefix and the default suffix. A
	 * failed copy deletes the file, and the input stream is closed either way.
	 */
	public File readRawResponse(HttpMethod method) throws IOException {
		File file= File.createTempFile("cic",null); //$NON-NLS-1$
		
		InputStream is= new BufferedInputStream(method.getResponseBodyAsStream());
		
		try {
			FileUtil.copyStream(is, file, new NullProgressMonitor());
			return file;
		}
		catch (IOException ex) {
			FileUtil.delete(file);
			throw ex;
		}
		finally {
			FileUtil.close(is);
			is= null;
		}
	}

	/**
	 * Header keys are lowercased, and each comma-separated element becomes its own entry next to
	 * the original header name. For example, "Accept-Encoding: gzip, deflate" yields "gzip" and
	 * "deflate" under "accept-encoding".
	 */
	public IProtocolMessage normalizeMessage(IProtocolMessage message) {
		SimpleProtocolMessage.Builder builder= SimpleProtocolMessage.builder(message);
		for (IProtocolHeader header : message.getHeaders()) {
			String headerKey= nameToKey(header.getName());
			for (String value : normalizedHeaderValue(header)) {
				builder.header(headerKey, header.getName(), value);
			}
		}
		return builder.build();
	}
	
	/*
	 * Use HttpClient's parser to break out the header into a list of its different values.
	 * 
	 * Then put back together the value and any parameters.
	 */
	private static List<String> normalizedHeaderValue(IProtocolHeader header) {
		// For example, "text/html; charset=UTF-8" is rebuilt as "text/html;charset=UTF-8": the
		// name, any =value, and then each parameter after a semicolon, without the original
		// spacing.
		HeaderElement[] elements= HeaderElement.parseElements(header.getValue());
		List<String> values= new ArrayList<String>(elements.length);
 
		for (HeaderElement element : elements) {
			// The original header length is only an initial capacity estimate.
			StringBuffer normValue= new StringBuffer(header.getValue().length());
			normValue.append(element.getName());
			String v= element.getValue();
			if (v != null) {
				normValue.append('=').append(v);
			}
			NameValuePair[] params= element.getParameters();
			if (params != null && params.length > 0) {
				for (NameValuePair nvp : params) {
					normValue.append(';');
					normValue.append(nvp.getName());
					if (nvp.getValue() != null) {
						normValue.append('=').append(nvp.getValue());
					}
				}
			}
			values.add(normValue.toString());
		}
		return values;
	}

	/**
	 * Locale.ENGLISH keeps the key independent of the default locale. Under a Turkish default, for
	 * example, "I" would lowercase to a dotless i.
	 */
	public String nameToKey(String headerName) {
		return headerName.toLowerCase(Locale.ENGLISH);
	}
}
