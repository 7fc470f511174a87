/*
 * Wraps a platform TLS socket factory built from the given trust managers. Every socket it creates
 * passes through one step that enables TLS 1.0, 1.1 and 1.2 where the socket supports them.
 * Cipher-suite queries go straight to the wrapped factory, so only the protocol choice differs
 * from it, and non-TLS sockets come back untouched.
 */
package com.weldaza.fma.network.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * A TLS socket factory for Android below 5.0 (API 21), where TLS 1.1 and 1.2 are supported but
 * not enabled by default: every socket it makes has them enabled.
 */
public class LegacySslSocketFactory extends SSLSocketFactory {

    /**
     * setEnabledProtocols replaces the whole enabled set, so any protocol outside this list, such
     * as SSLv3, ends up disabled.
     */
    private static final String[] PROTOCOLS = {"TLSv1", "TLSv1.1", "TLSv1.2"};

    private final SSLSocketFactory delegate;

    public LegacySslSocketFactory(TrustManager[] trustManagers)
            throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
        SSLContext context = SSLContext.getInstance("TLS");
        // With no key managers, no client certificate is offered. The trust managers decide which
        // server certificates are accepted, and a null SecureRandom selects the default.
        context.init(null, trustManagers, null);
        delegate = context.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    /**
     * Layers TLS over an already connected socket. autoClose decides whether closing the TLS
     * socket also closes the one beneath it.
     */
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return enableProtocols(delegate.createSocket(socket, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableProtocols(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableProtocols(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableProtocols(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableProtocols(delegate.createSocket(address, port, localAddress, localPort));
    }

    /**
     * Enables those of TLS 1.0, 1.1 and 1.2 that the socket supports.
     */
    private Socket enableProtocols(Socket socket) {
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            // Filtering against the supported list keeps setEnabledProtocols from being given a
            // name the provider lacks; a socket supporting only TLSv1 ends with just ["TLSv1"].
            List<String> supported = Arrays.asList(sslSocket.getSupportedProtocols());
            List<String> enabled = new ArrayList<>();
            for (String protocol : PROTOCOLS) {
                if (supported.contains(protocol)) {
                    enabled.add(protocol);
                }
            }
            sslSocket.setEnabledProtocols(enabled.toArray(new String[0]));
        }
        return socket;
    }
}
