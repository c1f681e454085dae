/*
 * Limits a connection to the one host given at construction and also requires the platform default
 * verifier to accept the certificate for that host.
 */
package com.galtenor.assetsonly.base;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Accepts only the host it was made for, and then only when the default verifier accepts the
 * certificate for it.
 */
public class SslHostnameVerifier implements HostnameVerifier {
    private final String expectedHost;

    public SslHostnameVerifier(String expectedHost) {
        this.expectedHost = expectedHost;
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        // The host name is compared case-insensitively. A null expected host rejects every host,
        // and the default verifier is only consulted after the names match.
        return expectedHost != null && expectedHost.equalsIgnoreCase(hostname)
                && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
}
