/*
 * Parses the forbidden list once in init. On each request it checks the server mode first and
 * compares the request against the list only in maintenance mode. Requests that match get 503; all
 * others go down the chain unchanged.
 */
package com.torrotro.deployit.jetty;

import com.torrotro.deployit.ServerState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * In maintenance mode, refuses with 503 the requests listed in "maintenance.forbidden_paths"
 * ("path:METHOD,...", paths relative to "maintenance.context_root"), e.g. "deployit/task:POST".
 */
public class MaintenanceModeFilter implements Filter {

    /**
     * Each entry is {full path prefix, method}; e.g. root "/app" and "deployit/task:POST" give
     * {"/app/deployit/task", "POST"}.
     */
    private final List<String[]> forbidden = new ArrayList<>();
    private String contextRoot = "";

    @Override
    public void init(FilterConfig filterConfig) {
        String root = filterConfig.getInitParameter("maintenance.context_root");
        // A missing root or "/" becomes empty, so the stored paths start with a single slash
        // instead of "//".
        contextRoot = root == null || "/".equals(root) ? "" : root;
        String paths = filterConfig.getInitParameter("maintenance.forbidden_paths");
        for (String entry : paths == null ? new String[0] : paths.split(",")) {
            // Entries that do not split into exactly two parts, such as "deployit/task" or
            // "a:b:c", are dropped without notice.
            String[] pathAndMethod = entry.trim().split(":");
            if (pathAndMethod.length == 2) {
                forbidden.add(new String[] {contextRoot + "/" + pathAndMethod[0], pathAndMethod[1]});
            }
        }
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        if (ServerState.getInstance().getCurrentMode() == ServerState.Mode.MAINTENANCE && isForbidden(httpRequest)) {
            ((HttpServletResponse) response).sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "The server is in maintenance mode.");
        } else {
            chain.doFilter(request, response);
        }
    }

    private boolean isForbidden(HttpServletRequest request) {
        String uri = request.getRequestURI();
        for (String[] pathAndMethod : forbidden) {
            // The path is matched as a prefix, so "/app/deployit/task" also covers
            // "/app/deployit/task/123"; the method is compared ignoring case.
            if (uri.startsWith(pathAndMethod[0]) && pathAndMethod[1].equalsIgnoreCase(request.getMethod())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void destroy() {
    }
}
