// Stand-in for tqdev metrics-jetty's InstrumentedHandler, written for this build: a Jetty 9.4
// handler wrapper that counts and times (nanoseconds) requests per response status class ("2xx")
// into the given registry as "jetty.Response.Invocations" / "jetty.Response.Durations"; an async
// request is recorded when it completes.
package com.tqdev.metrics.jetty;

import com.tqdev.metrics.core.MetricRegistry;

import java.io.IOException;

import javax.servlet.AsyncEvent;
import javax.servlet.AsyncListener;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.HandlerWrapper;

public class InstrumentedHandler extends HandlerWrapper {
    private final MetricRegistry registry;

    public InstrumentedHandler(MetricRegistry registry) {
        this.registry = registry;
    }

    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        long start = registry.getNanos();
        try {
            super.handle(target, baseRequest, request, response);
        } finally {
            if (baseRequest.isAsyncStarted()) {
                baseRequest.getAsyncContext().addListener(new AsyncListener() {
                    @Override
                    public void onComplete(AsyncEvent event) {
                        record(start, response);
                    }

                    @Override
                    public void onTimeout(AsyncEvent event) {
                    }

                    @Override
                    public void onError(AsyncEvent event) {
                    }

                    @Override
                    public void onStartAsync(AsyncEvent event) {
                    }
                });
            } else {
                record(start, response);
            }
        }
    }

    private void record(long start, HttpServletResponse response) {
        String status = response.getStatus() / 100 + "xx";
        registry.increment("jetty.Response.Invocations", status);
        registry.add("jetty.Response.Durations", status, registry.getNanos() - start);
    }
}
