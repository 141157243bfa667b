/*
 * Each instance builds its own Apache client, which has a cookie store, a default socket timeout,
 * optional Basic credentials and a TLS socket factory. The public constructors all delegate to the
 * private one, with null for whatever they leave out. execute converts the host and the request
 * into Apache types and wraps the result twice, first in the httpclientandroidlib response and
 * then in AndroidHttpResponse. shutdown closes the client and its connections.
 */
package net.dorroria.ccps.http;

import ch.boye.httpclientandroidlib.client.CookieStore;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import net.dorroria.ccps.script.PKCS12;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.HttpContext;

/**
 * HTTP client for one host, built on Apache HttpClient 4.5: Basic credentials for the host or a
 * PKCS12 client certificate, a cookie store, and {@link HttpClientManager#SO_TIMEOUT} as the
 * default socket timeout (a request's own timeout wins).
 */
public final class AndroidHttpClient implements CsltHttpClient {
	/**
	 * This is initialised before the constructor body runs, so the builder can be given it.
	 * getCookieStore wraps this same store, which means cookies received through execute show up
	 * there.
	 */
	private final BasicCookieStore cookieStore = new BasicCookieStore();
	private final CloseableHttpClient client;

	protected AndroidHttpClient(final AndroidHttpHost host) {
		this(host, null, null, null);
	}

	protected AndroidHttpClient(final AndroidHttpHost host, final String username, final String password) {
		this(host, username, password, null);
	}

	/**
	 * A null certificate gives a client without one.
	 */
	protected AndroidHttpClient(final AndroidHttpHost host, final PKCS12 cert) {
		this(host, null, null, cert);
	}

	private AndroidHttpClient(final AndroidHttpHost host, final String username, final String password, final PKCS12 cert) {
		final HttpClientBuilder builder = HttpClientBuilder.create()
				.setDefaultCookieStore(cookieStore)
				.setDefaultRequestConfig(RequestConfig.custom().setSocketTimeout(HttpClientManager.SO_TIMEOUT).build());
		// Without a username no credentials are set, and the password is ignored. The credentials
		// are scoped to the host's name on any port, so they only answer challenges from that
		// host.
		if (username != null) {
			final BasicCredentialsProvider credentials = new BasicCredentialsProvider();
			credentials.setCredentials(new AuthScope(host.getHostName(), AuthScope.ANY_PORT), new UsernamePasswordCredentials(username, password));
			builder.setDefaultCredentialsProvider(credentials);
		}
		try {
			// Null key managers mean the client presents no certificate.
			KeyManager[] keyManagers = null;
			if (cert != null) {
				final KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				// The PKCS12 password opens both the keystore and its key entries.
				keyManagerFactory.init(cert.getKeystore(), cert.getPassword().toCharArray());
				keyManagers = keyManagerFactory.getKeyManagers();
			}
			final SSLContext sslContext = SSLContext.getInstance("TLS");
			// A null trust manager array makes the context use the platform's default trust
			// managers.
			sslContext.init(keyManagers, null, null);
			builder.setSSLSocketFactory(new TlsSocketFactory(sslContext.getSocketFactory()));
		} catch (final GeneralSecurityException e) {
			// Security setup failures surface from the constructor as an unchecked exception that
			// keeps the original as its cause.
			throw new IllegalStateException(e);
		}
		client = builder.build();
	}

	/**
	 * The request must be one this package's factory made (they are Apache requests).
	 */
	@Override
	public final HttpResponse execute(final HttpHost host, final HttpRequest request) throws HttpClientException {
		try {
			// HttpHost.create parses the host's URI string, including its scheme and port. A
			// request that is not an Apache request fails this cast.
			return new AndroidHttpResponse(new ch.boye.httpclientandroidlib.HttpResponse(
					client.execute(org.apache.http.HttpHost.create(host.toURI()), (org.apache.http.HttpRequest) request)));
		} catch (final IOException e) {
			// Connection and I/O failures keep their message and cause.
			throw new HttpClientException(e.getMessage(), e);
		}
	}

	@Override
	public final void shutdown() {
		try {
			client.close();
		} catch (final IOException e) {
			// Nothing to do
		}
	}

	public final CookieStore getCookieStore() {
		// Each call returns a new wrapper around the same store.
		return new CookieStore(cookieStore);
	}

	/**
	 * https without org.apache.http.conn.ssl: under Robolectric, android-all's older copies of
	 * that package load first, and SSLConnectionSocketFactory then fails its class init.
	 */
	private static final class TlsSocketFactory implements LayeredConnectionSocketFactory {
		private final SSLSocketFactory factory;

		TlsSocketFactory(final SSLSocketFactory factory) {
			this.factory = factory;
		}

		@Override
		public Socket createSocket(final HttpContext context) {
			// This is a plain, unconnected socket; TLS is layered on only after connectSocket
			// connects it.
			return new Socket();
		}

		@Override
		public Socket connectSocket(final int connectTimeout, final Socket socket, final org.apache.http.HttpHost host,
				final InetSocketAddress remoteAddress, final InetSocketAddress localAddress, final HttpContext context) throws IOException {
			if (localAddress != null) {
				socket.bind(localAddress);
			}
			// A connectTimeout of 0 makes Socket.connect wait without a limit.
			socket.connect(remoteAddress, connectTimeout);
			// The host name from the HttpHost is used rather than the resolved address, so the
			// endpoint check below matches the certificate against the name.
			return createLayeredSocket(socket, host.getHostName(), remoteAddress.getPort(), context);
		}

		@Override
		public Socket createLayeredSocket(final Socket socket, final String target, final int port, final HttpContext context) throws IOException {
			// With autoClose set to true, closing the SSL socket also closes the plain socket
			// underneath it.
			final SSLSocket sslSocket = (SSLSocket) factory.createSocket(socket, target, port, true);
			final SSLParameters parameters = sslSocket.getSSLParameters();
			// Checks the server certificate against the host name
			parameters.setEndpointIdentificationAlgorithm("HTTPS");
			sslSocket.setSSLParameters(parameters);
			// Handshaking here means certificate and host name failures are thrown as IOException
			// from the connect step, before any request bytes are sent.
			sslSocket.startHandshake();
			return sslSocket;
		}
	}
}
