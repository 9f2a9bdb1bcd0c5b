// Stand-in for tqdev metrics-http's MeasureRequestPathFilter, written for this build: counts and
// times (nanoseconds) requests per path into MetricRegistry.getInstance() as
// "http.Request.Invocations" / "http.Request.Durations"; init parameter "contentTypes"
// ('|'-separated) limits this to responses of those content types.
package com.tqdev.metrics.http;

import com.tqdev.metrics.core.MetricRegistry;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class MeasureRequestPathFilter implements Filter {
    private final MetricRegistry registry = MetricRegistry.getInstance();
    private Set<String> contentTypes;

    @Override
    public void init(FilterConfig config) {
        String types = config.getInitParameter("contentTypes");
        contentTypes = types == null || types.isEmpty() ? null : new HashSet<>(Arrays.asList(types.split("\\|")));
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        long start = registry.getNanos();
        try {
            chain.doFilter(request, response);
        } finally {
            String type = response.getContentType();
            if (request instanceof HttpServletRequest
                    && (contentTypes == null || type != null && contentTypes.contains(type.split(";")[0].trim()))) {
                HttpServletRequest http = (HttpServletRequest) request;
                String path = http.getRequestURI().substring(http.getContextPath().length());
                registry.increment("http.Request.Invocations", path);
                registry.add("http.Request.Durations", path, registry.getNanos() - start);
            }
        }
    }

    @Override
    public void destroy() {
    }
}
