package com.torrotro.deployit.core.api;

import com.torrotro.deployit.core.api.dto.InternalReport;
import java.io.OutputStream;
import java.util.List;

/**
 * Writes a support archive: the given directories (passwords scrubbed), listings of others, and reports.
 */
public interface SupportService {

    void prepareSupportZip(OutputStream output, List<String> directoriesToZip, List<String> directoriesToList,
                           List<InternalReport> reportsToZip);
}
