// Stand-in for the maker's xl-type library interface com.torrotro.xltype.serialization.CiWriter:
// the output side of ConfigurationItemConverter (a CI, its properties and their values). Only the members the project calls.
package com.torrotro.xltype.serialization;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.torrotro.deployit.plugin.api.validation.ValidationMessage;

public interface CiWriter {
    void startCi(String type, String id);

    void endCi();

    void startProperty(String name);

    void endProperty();

    void valueAsString(Object value);

    void valuesAsStrings(Collection<?> values);

    void mapAsStrings(Map<?, ?> map);

    void ciReference(String id);

    void ciReferences(Collection<String> ids);

    void validationMessages(List<ValidationMessage> messages);
}
