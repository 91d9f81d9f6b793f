package com.fensalio.cordova;

import static org.junit.Assert.assertThrows;

import java.net.Socket;
import java.security.KeyStore;
import javax.net.ssl.*;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.*;
import org.junit.Test;

public class CustomSSLSocketFactoryTest {
    @Test
    public void refusesAnUntrustedServer() throws Exception {
        HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        MockWebServer s = new MockWebServer();
        s.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false);
        s.start();
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(null, null);
        SSLSocket socket = (SSLSocket) new CustomSSLSocketFactory(ks).createSocket(
                new Socket(s.getHostName(), s.getPort()), s.getHostName(), s.getPort(), true);
        assertThrows(SSLException.class, socket::startHandshake);
        s.shutdown();
    }
}
