/*
 * Gives the listed error handlers, in constructor order, the first chance at an error response.
 * The first one that accepts the request and status writes an HTML page, and the rest are not
 * asked. If none accepts, Jetty produces its own error page.
 */
package com.torrotro.deployit;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.ErrorHandler;

/** Jetty's error page, unless one of the given handlers takes the error over. */
public class CustomErrorHandler extends ErrorHandler {

    private final List<HttpErrorHandler> handlers;

    public CustomErrorHandler(HttpErrorHandler... handlers) {
        this.handlers = Arrays.asList(handlers);
    }

    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        for (HttpErrorHandler handler : handlers) {
            if (handler.canHandle(request, response.getStatus())) {
                // Marking the request handled stops Jetty from processing it further.
                baseRequest.setHandled(true);
                handler.changeResponse(response);
                // The content type and its charset are set before getWriter is called, so the
                // writer encodes in UTF-8.
                response.setContentType("text/html;charset=UTF-8");
                Writer writer = response.getWriter();
                handler.writeErrorContent(writer);
                writer.flush();
                return;
            }
        }
        super.handle(target, baseRequest, request, response);
    }
}
