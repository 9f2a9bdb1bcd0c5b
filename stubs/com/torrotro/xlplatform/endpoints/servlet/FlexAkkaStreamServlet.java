// Stand-in for the maker's extension-API endpoint library (xlplatform.endpoints.servlet): hands a
// request under /api to the endpoint registered for its path, 404 when there is none.
package com.torrotro.xlplatform.endpoints.servlet;

import java.io.IOException;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FlexAkkaStreamServlet extends HttpServlet {

    @Override
    @SuppressWarnings("unchecked")
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        Map<String, Servlet> endpoints = (Map<String, Servlet>) getServletContext().getAttribute(AkkaStreamServletInitializer.ENDPOINTS);
        Servlet endpoint = endpoints == null ? null : endpoints.get(request.getPathInfo());
        if (endpoint == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "No extension endpoint at " + request.getPathInfo());
        } else {
            endpoint.service(request, response);
        }
    }
}
