package com.torrotro.deployit;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Takes over the error page of the errors it can handle. */
public interface HttpErrorHandler {

    boolean canHandle(HttpServletRequest request, int code);

    void changeResponse(HttpServletResponse response);

    void writeErrorContent(Writer writer) throws IOException;
}
