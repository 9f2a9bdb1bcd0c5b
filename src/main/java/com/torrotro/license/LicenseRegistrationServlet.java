/*
 * Serves the registration page and installs a submitted license. A GET only renders the page. A
 * POST stages the uploaded part or pasted text in a temporary file and lets LicenseReader verify
 * and parse it. It then checks product and expiry, and only then copies that file over the
 * configured license file. Accepted and refused licenses are both answered with the same page,
 * carrying a message and a status.
 */
package com.torrotro.license;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.springframework.web.util.HtmlUtils.htmlEscape;

/**
 * The product registration page: a license is uploaded (part "licenseFile") or pasted (parameter
 * "license"). It is installed in the license file (init parameter "licenseFile", default
 * conf/deployit-license.lic) only when {@link LicenseReader} accepts its signature and it is an
 * unexpired license for "productName". A POST to "/trial" asks for a trial license.
 */
@MultipartConfig
public class LicenseRegistrationServlet extends HttpServlet {

    private static final Logger logger = LoggerFactory.getLogger(LicenseRegistrationServlet.class);

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        page(req, resp, HttpServletResponse.SC_OK, null);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // A trial POST is refused with 403 before any file is created.
        if ("/trial".equals(req.getPathInfo())) {
            // Stand-in for the vendor's trial activation at "activationUrl": this server obtains no
            // license from anywhere, so every trial request is refused.
            page(req, resp, HttpServletResponse.SC_FORBIDDEN,
                    "Trial licenses cannot be requested from this server. Upload a license from your sales representative.");
            return;
        }
        // Falls back to conf/deployit-license.lic, resolved against the working directory.
        File licenseFile = new File(getInitParameter("licenseFile") == null ? "conf/deployit-license.lic" : getInitParameter("licenseFile"));
        // Staging in a temp file means a refused license never overwrites the installed one.
        File uploaded = File.createTempFile("license", ".lic");
        try {
            if (req.getContentType() != null && req.getContentType().startsWith("multipart/")) {
                Part part = req.getPart("licenseFile");
                // With no licenseFile part, the temp file stays empty and is still handed to
                // LicenseReader.
                if (part != null) {
                    try (InputStream in = part.getInputStream()) {
                        Files.copy(in, uploaded.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            } else {
                String pasted = req.getParameter("license");
                // A missing parameter becomes an empty file rather than failing here.
                Files.write(uploaded.toPath(), (pasted == null ? "" : pasted).getBytes(UTF_8));
            }
            // Signature or format problems surface as one of the exceptions caught below.
            License license = LicenseReader.readLicense(uploaded);
            // The Product value must equal the productName init parameter exactly, case included.
            if (!license.getStringValue(LicenseProperty.PRODUCT).equals(getInitParameter("productName"))) {
                throw new LicenseProductException("License is not for " + getInitParameter("productName"));
            }
            // A license still passes on its Expires after day itself, and when it has no such
            // date.
            if (license.isDateExpired()) {
                throw new InvalidLicenseException("License has expired");
            }
            // Using getAbsoluteFile gives a parent directory even for a bare file name, whose
            // getParentFile would be null.
            Files.createDirectories(licenseFile.getAbsoluteFile().getParentFile().toPath());
            Files.copy(uploaded.toPath(), licenseFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            page(req, resp, HttpServletResponse.SC_OK, "License registered to " + license.getStringValue(LicenseProperty.LICENSED_TO) + ".");
        } catch (InvalidLicenseException | UnableToValidateLicenseException | ServletException e) {
            // Only license, validation and multipart errors become a 400 page; an IOException from
            // the file work propagates.
            logger.warn("License refused: {}", e.getMessage());
            page(req, resp, HttpServletResponse.SC_BAD_REQUEST, "License refused: " + e.getMessage());
        } finally {
            // Runs whether the license was installed or refused, or an IOException escaped.
            Files.deleteIfExists(uploaded.toPath());
        }
    }

    /**
     * Renders the full page for every response, escaping the product name, logo URL, form action
     * and message.
     */
    private void page(HttpServletRequest req, HttpServletResponse resp, int status, String message) throws IOException {
        // String.valueOf turns a missing productName into the text null instead of failing.
        String product = htmlEscape(String.valueOf(getInitParameter("productName")));
        // The forms post back to this servlet's own path; the trial form appends /trial, which
        // doPost matches through getPathInfo.
        String action = htmlEscape(req.getContextPath() + req.getServletPath());
        resp.setStatus(status);
        resp.setContentType("text/html; charset=UTF-8");
        resp.getWriter().write("<!DOCTYPE html><html><head><title>" + product + " registration</title></head><body>"
                + (getInitParameter("productLogoUrl") == null ? "" : "<img src=\"" + htmlEscape(getInitParameter("productLogoUrl")) + "\" alt=\"\">")
                + "<h1>Register " + product + "</h1>"
                + (message == null ? "" : "<p>" + htmlEscape(message) + "</p>")
                + "<form method=\"post\" action=\"" + action + "\" enctype=\"multipart/form-data\"><input type=\"file\" name=\"licenseFile\">"
                + "<button>Upload license</button></form>"
                + "<form method=\"post\" action=\"" + action + "\"><textarea name=\"license\" rows=\"12\" cols=\"80\"></textarea>"
                + "<button>Register pasted license</button></form>"
                + (getInitParameter("activationUrl") == null ? "" : "<form method=\"post\" action=\"" + action
                + "/trial\"><input type=\"email\" name=\"email\"><button>Request trial license</button></form>")
                + "</body></html>");
    }
}
