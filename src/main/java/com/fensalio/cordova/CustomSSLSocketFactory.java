/*
 * SSLSocketFactory for the Apache HTTP client whose sockets come from its own SSLContext instead
 * of the truststore handed to the parent. The first constructor initialises a TLS context with a
 * CustomX509TrustManager, and the second adopts a context the caller has already initialised.
 * Layered sockets created over an existing connection pass the parent's hostname verifier before
 * being returned.
 */
package com.fensalio.cordova;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class CustomSSLSocketFactory extends SSLSocketFactory {
	/**
	 * SSLContext.getInstance can throw NoSuchAlgorithmException at field initialisation, which is
	 * why both constructors declare it.
	 */
	SSLContext sslContext = SSLContext.getInstance("TLS");

	public CustomSSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException,
	KeyStoreException, UnrecoverableKeyException {
		super(truststore);

		TrustManager tm = new CustomX509TrustManager();

		sslContext.init(null, new TrustManager[] { tm }, null);
	}
	
	public CustomSSLSocketFactory(SSLContext sslContext) throws KeyManagementException, 
		  UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException {
		super((KeyStore)null);
		this.sslContext = sslContext;
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
			throws IOException {
		SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		// verify throws when the host does not match the peer certificate, so in that case no
		// socket is returned.
		getHostnameVerifier().verify(host, sslSocket);
		return sslSocket;
	}

	@Override
	public Socket createSocket() throws IOException {
		return sslContext.getSocketFactory().createSocket();
	}
}
