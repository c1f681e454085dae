/*
 * Wraps the platform's default SSL socket factory and adds TLS 1.1 and 1.2 to the enabled
 * protocols of every socket it creates. Each createSocket overload asks the delegate for the
 * socket and passes it through enableTls. Cipher-suite queries go to the delegate unchanged.
 */
package com.galtenor.assetsonly;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Wraps the default SSL socket factory and enables TLS 1.1 and 1.2 on every socket it makes,
 * which devices below API 21 support but leave off.
 */
public class TlsSocketFactory extends SSLSocketFactory {
    private static final String[] TLS_PROTOCOLS = {"TLSv1.1", "TLSv1.2"};

    /**
     * The default factory, taken once when the object is built; it does all socket creation.
     */
    private final SSLSocketFactory delegate;

    public TlsSocketFactory() {
        delegate = (SSLSocketFactory) SSLSocketFactory.getDefault();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        return enableTls(delegate.createSocket());
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return enableTls(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTls(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
            throws IOException {
        return enableTls(delegate.createSocket(address, port, localAddress, localPort));
    }

    /** Adds the TLS versions the socket supports to those it already has enabled. */
    private static Socket enableTls(Socket socket) {
        // A socket that is not an SSLSocket is returned untouched.
        if (socket instanceof SSLSocket) {
            SSLSocket ssl = (SSLSocket) socket;
            // LinkedHashSet keeps the enabled order and stops a version that is already on from
            // being listed twice.
            Set<String> enabled = new LinkedHashSet<String>(Arrays.asList(ssl.getEnabledProtocols()));
            Set<String> supported = new LinkedHashSet<String>(Arrays.asList(ssl.getSupportedProtocols()));
            for (String protocol : TLS_PROTOCOLS) {
                // Only versions the socket supports are added, because setEnabledProtocols rejects
                // unsupported names. Example: enabled {TLSv1} with supported {TLSv1, TLSv1.1,
                // TLSv1.2} gives {TLSv1, TLSv1.1, TLSv1.2}.
                if (supported.contains(protocol)) {
                    enabled.add(protocol);
                }
            }
            ssl.setEnabledProtocols(enabled.toArray(new String[enabled.size()]));
        }
        return socket;
    }
}
