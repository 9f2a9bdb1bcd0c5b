package com.torrotro.license;

/**
 * The repository already belongs to another repository id than the one offered.
 */
public class LicenseRepositoryIdException extends RuntimeException {

    public LicenseRepositoryIdException(String repositoryId) {
        super("The repository is bound to another repository id than " + repositoryId);
    }
}
