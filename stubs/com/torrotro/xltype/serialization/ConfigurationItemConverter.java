// Stand-in for the maker's xl-type library class com.torrotro.xltype.serialization.ConfigurationItemConverter:
// writes a CI (type, id, each set property by its kind, validation messages) to a CiWriter and reads one back
// from a CiReader. Subclasses change how single kinds of values are written or read. Only the members the project calls.
package com.torrotro.xltype.serialization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

public class ConfigurationItemConverter {
    private boolean writeValidationMessages;

    public void setWriteValidationMessages(boolean writeValidationMessages) {
        this.writeValidationMessages = writeValidationMessages;
    }

    public void writeCi(ConfigurationItem ci, CiWriter writer) {
        writer.startCi(ci.getType().toString(), ci.getId());
        for (PropertyDescriptor pd : ci.getType().getDescriptor().getPropertyDescriptors()) {
            Object value = pd.get(ci);
            if (value == null) {
                continue;
            }
            writer.startProperty(pd.getName());
            switch (pd.getKind()) {
                case SET_OF_STRING: case LIST_OF_STRING: writeCollectionOfStringProperty(value, pd, writer); break;
                case MAP_STRING_STRING: writeMapStringStringProperty(value, pd, writer); break;
                case CI: writer.ciReference(((ConfigurationItem) value).getId()); break;
                case SET_OF_CI: case LIST_OF_CI: writeCollectionOfCiProperty(value, pd, writer); break;
                default: writeStringProperty(value, pd, writer);
            }
            writer.endProperty();
        }
        if (writeValidationMessages && !ci.get$validationMessages().isEmpty()) {
            writer.validationMessages(ci.get$validationMessages());
        }
        writer.endCi();
    }

    protected void writeStringProperty(Object value, PropertyDescriptor propertyDescriptor, CiWriter writer) {
        writer.valueAsString(value);
    }

    protected void writeCollectionOfStringProperty(Object value, PropertyDescriptor propertyDescriptor, CiWriter writer) {
        writer.valuesAsStrings((Collection<?>) value);
    }

    protected void writeMapStringStringProperty(Object value, PropertyDescriptor propertyDescriptor, CiWriter writer) {
        writer.mapAsStrings((Map<?, ?>) value);
    }

    @SuppressWarnings("unchecked")
    protected void writeCollectionOfCiProperty(Object value, PropertyDescriptor propertyDescriptor, CiWriter writer) {
        List<String> ids = new ArrayList<>();
        for (ConfigurationItem ci : (Collection<ConfigurationItem>) value) {
            ids.add(ci.getId());
        }
        writer.ciReferences(ids);
    }

    /** A CI of the reader's type and id with its string, collection-of-string and map properties; CI references are not read. */
    public ConfigurationItem readCi(CiReader reader) {
        Descriptor descriptor = Type.valueOf(reader.getType()).getDescriptor();
        ConfigurationItem ci = descriptor.newInstance(reader.getId());
        while (reader.hasMoreProperties()) {
            reader.moveIntoProperty();
            PropertyDescriptor pd = descriptor.getPropertyDescriptor(reader.getCurrentPropertyName());
            if (pd == null) {
                throw new IllegalArgumentException("Type " + descriptor.getType() + " has no property [" + reader.getCurrentPropertyName() + "]");
            }
            PropertyKind kind = pd.getKind();
            if (kind.isSimple()) {
                readStringProperty(ci, pd, reader);
            } else if (kind == PropertyKind.SET_OF_STRING || kind == PropertyKind.LIST_OF_STRING) {
                readCollectionOfStringProperty(ci, pd, reader);
            } else if (kind == PropertyKind.MAP_STRING_STRING) {
                readMapStringStringProperty(ci, pd, reader);
            } else {
                throw new UnsupportedOperationException("Reading CI references of property [" + pd.getName() + "]");
            }
            reader.moveOutOfProperty();
        }
        return ci;
    }

    protected void readStringProperty(ConfigurationItem ci, PropertyDescriptor propertyDescriptor, CiReader reader) {
        propertyDescriptor.set(ci, reader.getStringValue());
    }

    protected void readCollectionOfStringProperty(ConfigurationItem ci, PropertyDescriptor propertyDescriptor, CiReader reader) {
        Collection<String> values = propertyDescriptor.getKind() == PropertyKind.SET_OF_STRING ? new HashSet<>() : new ArrayList<>();
        while (reader.hasMoreProperties()) {
            reader.moveIntoProperty();
            values.add(reader.getStringValue());
            reader.moveOutOfProperty();
        }
        propertyDescriptor.set(ci, values);
    }

    protected void readMapStringStringProperty(ConfigurationItem ci, PropertyDescriptor propertyDescriptor, CiReader reader) {
        propertyDescriptor.set(ci, reader.getStringMap());
    }
}
