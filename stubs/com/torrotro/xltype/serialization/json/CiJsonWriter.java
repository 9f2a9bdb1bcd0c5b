// Stand-in for the maker's xl-type library class com.torrotro.xltype.serialization.json.CiJsonWriter:
// a CiWriter that builds one JSON object per CI ({"id", "type", a member per property, "$validationMessages"});
// toString gives the JSON written so far. Only the members the project calls.
package com.torrotro.xltype.serialization.json;

import java.io.StringWriter;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.torrotro.deployit.plugin.api.validation.ValidationMessage;
import com.torrotro.xltype.serialization.CiWriter;

public class CiJsonWriter implements CiWriter {
    private final StringWriter out = new StringWriter();
    private final JsonWriter json = new JsonWriter(out);

    @Override public void startCi(String type, String id) { json.object().key("id").value(id).key("type").value(type); }

    @Override public void endCi() { json.endObject(); }

    @Override public void startProperty(String name) { json.key(name); }

    @Override public void endProperty() { }

    @Override public void valueAsString(Object value) { json.value(value == null ? null : value.toString()); }

    @Override public void valuesAsStrings(Collection<?> values) {
        json.array();
        values.forEach(this::valueAsString);
        json.endArray();
    }

    @Override public void mapAsStrings(Map<?, ?> map) {
        json.object();
        map.forEach((k, v) -> { json.key(k.toString()); valueAsString(v); });
        json.endObject();
    }

    @Override public void ciReference(String id) { json.value(id); }

    @Override public void ciReferences(Collection<String> ids) { valuesAsStrings(ids); }

    @Override public void validationMessages(List<ValidationMessage> messages) {
        json.key("$validationMessages").array();
        for (ValidationMessage m : messages) {
            json.object().key("ci").value(m.getCiId()).key("property").value(m.getPropertyName())
                .key("level").value(m.getLevel().name()).key("message").value(m.getMessage()).endObject();
        }
        json.endArray();
    }

    @Override public String toString() { return out.toString(); }
}
