package com.torrotro.deployit.core.api.jaxb;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import javax.xml.bind.annotation.XmlElement;

/**
 * A property holding a collection of strings inside a property map.
 */
public class CollectionOfStringsMapElement {

    private List<String> strings = new ArrayList<>();

    public CollectionOfStringsMapElement() {
    }

    public CollectionOfStringsMapElement(Collection<String> strings) {
        this.strings = new ArrayList<>(strings);
    }

    @XmlElement(name = "value")
    public List<String> getStrings() {
        return strings;
    }

    public void setStrings(List<String> strings) {
        this.strings = strings;
    }
}
