/*
 * Adapts an SSLContext for the Commons HttpClient 3 ProtocolSocketFactory interface. The context
 * trusts the JVM's default CAs and also accepts self-signed chains. It is built once in the
 * constructor, and its socket factory serves all three createSocket overloads. Only the overload
 * that takes HttpConnectionParams binds and connects in separate steps, so that it can apply the
 * connection timeout.
 */
package com.torrotro.deployit.cli.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.ssl.SSLContexts;

/**
 * HTTPS sockets that accept the server's certificate even when it is self-signed; any other certificate must
 * chain to a trusted CA.
 */
public class SelfSignedCertificateAcceptingSocketFactory implements ProtocolSocketFactory {
    private final SSLSocketFactory factory;

    /**
     * Any checked failure while building the context, such as a missing algorithm or a key store
     * error, becomes an IllegalStateException. No instance is ever created without a usable
     * factory.
     */
    public SelfSignedCertificateAcceptingSocketFactory() {
        try {
            // the default trusted CAs, and a certificate that signs itself (a chain of one)
            SSLContext context = SSLContexts.custom().loadTrustMaterial(new TrustSelfSignedStrategy()).build();
            factory = context.getSocketFactory();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot set up HTTPS", e);
        }
    }

    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
        return factory.createSocket(host, port, localAddress, localPort);
    }

    /**
     * Starts from an unconnected socket so the local bind and the timeout from params can be
     * applied before connecting. Per java.net.Socket, a timeout of 0 waits indefinitely.
     */
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params) throws IOException {
        Socket socket = factory.createSocket();
        try {
            // A null localAddress binds to the wildcard address, and a localPort of 0 picks any
            // free port.
            socket.bind(new InetSocketAddress(localAddress, localPort));
            socket.connect(new InetSocketAddress(host, port), params.getConnectionTimeout());
        } catch (IOException e) {
            // Closes the socket when bind or connect fails so it does not leak, then rethrows the
            // original exception.
            socket.close();
            throw e;
        }
        return socket;
    }

    /**
     * No local bind and no timeout are set, so the platform's default connect behaviour applies.
     */
    public Socket createSocket(String host, int port) throws IOException {
        return factory.createSocket(host, port);
    }
}
