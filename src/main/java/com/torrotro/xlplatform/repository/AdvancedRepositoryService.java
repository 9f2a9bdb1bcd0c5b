package com.torrotro.xlplatform.repository;

/**
 * This interface defines our non-ConfigurationItem related repository utility methods.
 */
public interface AdvancedRepositoryService {

    /**
     * Reads one property of the item with id ciId and returns it as text.
     */
    String readPropertyAsString(String ciId,String property);
}
