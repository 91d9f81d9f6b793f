/*
 * Runs a local HTTPS server with a self-signed certificate for localhost and checks that
 * CustomSSLSocketFactory refuses two handshakes: one with an empty key store, so nothing is
 * trusted, and one where the certificate is trusted but the host name asked for is not the one it
 * was issued for.
 */
package com.fensalio.cordova;

import static org.junit.Assert.assertThrows;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;
import javax.net.ssl.*;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.*;
import org.junit.*;

public class CustomSSLSocketFactoryTest {
    private final HeldCertificate mCert = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
    private final MockWebServer mServer = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        // false makes the server speak TLS directly rather than behind a proxy tunnel.
        mServer.useHttps(new HandshakeCertificates.Builder().heldCertificate(mCert).build().sslSocketFactory(), false);
        mServer.start();
    }

    @After
    public void tearDown() throws Exception {
        mServer.shutdown();
    }

    @Test
    public void refusesAnUntrustedServer() throws Exception {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null gives an empty key store, so no chain can be trusted.
        ks.load(null, null);
        SSLSocket socket = (SSLSocket) new CustomSSLSocketFactory(ks).createSocket();
        socket.connect(new InetSocketAddress(mServer.getHostName(), mServer.getPort()));
        assertThrows(SSLException.class, socket::startHandshake);
    }

    @Test
    public void refusesACertificateForAnotherHost() throws Exception {
        SSLContext trusting = new HandshakeCertificates.Builder().addTrustedCertificate(mCert.certificate()).build().sslContext();
        // Wraps an open plain socket under a host name that differs from the certificate's
        // localhost, so the factory must throw although the issuer is trusted; the final true
        // closes the plain socket along with the wrapper.
        assertThrows(SSLException.class, () -> new CustomSSLSocketFactory(trusting).createSocket(
                new Socket(mServer.getHostName(), mServer.getPort()), "bank.example", mServer.getPort(), true));
    }
}
