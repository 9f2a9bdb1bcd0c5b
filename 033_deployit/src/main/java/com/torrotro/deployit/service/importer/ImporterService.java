/*
 * Import contract: list importable packages, prepare one from a name or uploaded bytes, import it,
 * then clean up.
 */
package com.torrotro.deployit.service.importer;

import java.util.List;

public interface ImporterService {
    List<String> list();

    PackageInfo preparePackage(String packageName);

    PackageInfo preparePackage(byte[] uploadedPackage);

    String importPackage(PackageInfo packageInfo);

    void cleanUp(PackageInfo packageInfo);
}
