/*
 * Wraps the platform's default X509 trust manager and forwards all three checks to it, so client
 * and server chains are judged only against the system's trusted certificates. The default manager
 * is looked up once in the constructor; each method passes its arguments and any
 * CertificateException straight through.
 */
package com.fensalio.cordova;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Checks certificate chains against the platform's default trust managers.
 */
public class CustomX509TrustManager implements X509TrustManager {
    private X509TrustManager mDefault;

    public CustomX509TrustManager() throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the system's default trusted certificates.
        factory.init((KeyStore) null);
        // If the factory returns more than one X509 manager, the last one is kept.
        for (TrustManager tm : factory.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                mDefault = (X509TrustManager) tm;
            }
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        mDefault.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        mDefault.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return mDefault.getAcceptedIssuers();
    }
}
