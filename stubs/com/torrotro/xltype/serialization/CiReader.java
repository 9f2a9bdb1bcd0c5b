// Stand-in for the maker's xl-type library interface com.torrotro.xltype.serialization.CiReader:
// the input side of ConfigurationItemConverter, read property by property. Only the members the project calls.
package com.torrotro.xltype.serialization;

import java.util.Map;

public interface CiReader {
    String getType();

    String getId();

    boolean hasMoreProperties();

    void moveIntoProperty();

    void moveOutOfProperty();

    String getCurrentPropertyName();

    String getStringValue();

    Map<String, String> getStringMap();
}
