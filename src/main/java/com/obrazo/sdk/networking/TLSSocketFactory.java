/*
 * Wraps another SSLSocketFactory: it forwards socket creation and cipher-suite queries to it, then
 * limits every SSL socket it returns to TLSv1.2. Each createSocket overload funnels its result
 * through applyProtocols, so callers get no socket from this factory that offers another protocol
 * version.
 */
package com.obrazo.sdk.networking;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TLSSocketFactory extends SSLSocketFactory {

    /**
     * setEnabledProtocols replaces the socket's whole list, so a socket that offered TLSv1.3 ends
     * up offering only TLSv1.2. If the platform lacks TLSv1.2, the call throws
     * IllegalArgumentException.
     */
    private static final String[] enabledProtocols = new String[]{"TLSv1.2"};
    private final SSLSocketFactory delegate;

    public TLSSocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    private Socket applyProtocols(Socket socket) {
        // Sockets that are not SSLSocket instances are passed back unchanged.
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(enabledProtocols);
        }
        return socket;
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
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // This overload layers TLS over the existing socket `s`. With autoClose set, closing the
        // TLS socket also closes `s`.
        return applyProtocols(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return applyProtocols(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return applyProtocols(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return applyProtocols(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return applyProtocols(delegate.createSocket(address, port, localAddress, localPort));
    }
}
