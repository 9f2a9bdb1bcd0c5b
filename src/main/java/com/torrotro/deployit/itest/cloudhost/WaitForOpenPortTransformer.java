/*
 * Holds a launched host's future until a TCP port on the host accepts connections, polling about
 * once per second. If the port stays closed, a RuntimeException fails the chained future.
 */
package com.torrotro.deployit.itest.cloudhost;

import com.google.common.base.Function;
import com.google.common.util.concurrent.ListenableFuture;
import com.torrotro.deployit.booter.local.utils.Closeables;
import com.torrotro.overcast.host.CloudHost;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WaitForOpenPortTransformer implements CloudHostFutureTransformer {
    private static final Logger logger = LoggerFactory.getLogger(WaitForOpenPortTransformer.class);

    private final int port;
    private final int timeoutSeconds;

    public WaitForOpenPortTransformer(int port, int timeoutSeconds) {
        this.port = port;
        this.timeoutSeconds = timeoutSeconds;
    }

    @Override
    public Function<CloudHost, CloudHost> transform(ListenableFuture<CloudHost> host) {
        // Returns the same host so later stages and callers receive it unchanged.
        return (ch) -> {
            logger.info("Waiting for port {}:{}", ch.getHostName(), port);
            waitForPort(ch.getHostName(), port, timeoutSeconds);
            return ch;
        };
    }

    /**
     * Makes at most timeoutSeconds attempts, sleeping 1 s after each failure. Each connect can
     * take up to 5 s, so with 3 the wait can reach about 18 s. A value of zero or less throws at
     * once, and an interrupt also ends with the timeout exception.
     */
    public static void waitForPort(String hostOrIp, int port, int timeoutSeconds){
        for (int i = 0; i < timeoutSeconds; i++) {
            if (isPortOpen(hostOrIp, port)) {
                logger.info("Port {}:{} is open.", hostOrIp, port);
                return;
            }
            try {
                Thread.sleep(1000);
            }
            catch (InterruptedException e) {
                logger.debug("Interrupted stopping waitForPort {}:{}", hostOrIp, port);
                break;
            }
        }
        throw new RuntimeException(String.format("Timeout expired waiting for port %s:%d", hostOrIp, port));
    }

    /**
     * A name that fails to resolve raises UnknownHostException, an IOException, so it returns
     * false. The socket is closed in every case.
     */
    public static boolean isPortOpen(String hostOrIp, int port) {
        Socket s = new Socket();
        try {
            InetSocketAddress endPoint = new InetSocketAddress(InetAddress.getByName(hostOrIp), port);
            if (endPoint.isUnresolved()) {
                return false;
            }
            s.connect(endPoint, 5000);
            return true;
        }
        catch (IOException ex) {
            logger.debug("Exception testing connection to {}:{}: {}", hostOrIp, port, ex.getMessage());
            return false;
        }
        finally {
            Closeables.closeQuietly(s);
        }
    }
}
