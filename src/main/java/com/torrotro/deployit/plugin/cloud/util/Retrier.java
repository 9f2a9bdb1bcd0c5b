package com.torrotro.deployit.plugin.cloud.util;

import java.util.concurrent.Callable;

/** Calls an action until it returns without throwing, waiting between tries, for at most a given time. */
public class Retrier<T> {
    private final Callable<T> action;

    public Retrier(Callable<T> action) {
        this.action = action;
    }

    /** The action's result; when it still throws after timeoutSeconds, that last failure. */
    public T retryFor(int timeoutSeconds, int delaySeconds) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutSeconds * 1000L;
        while (true) {
            try {
                return action.call();
            } catch (Exception e) {
                if (System.currentTimeMillis() + delaySeconds * 1000L > deadline) {
                    throw e;
                }
                Thread.sleep(delaySeconds * 1000L);
            }
        }
    }
}
