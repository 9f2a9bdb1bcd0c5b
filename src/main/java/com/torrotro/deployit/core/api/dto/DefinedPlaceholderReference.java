/*
 * Pairs a placeholder id with its CI type and is marked as a JAXB root element; the public
 * no-argument constructor lets JAXB create an instance before filling it through the setters.
 */
package com.torrotro.deployit.core.api.dto;

import com.torrotro.xlplatform.documentation.PublicApiRef;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Data transfer object class for a Defined Placeholder
 */
@XmlRootElement
@PublicApiRef
public class DefinedPlaceholderReference {
    private String id;
    private String ciType;


    public DefinedPlaceholderReference() {
    }

    @SuppressWarnings({"WeakerAccess"})
    public DefinedPlaceholderReference(String id, String ciType) {
        this.id = id;
        this.ciType = ciType;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCiType() {
        return ciType;
    }

    @SuppressWarnings("SameParameterValue")
    public void setCiType(String type) {
        this.ciType = type;
    }

    /**
     * Only the id is quoted: id a with type b prints DefinedPlaceholderReference{id='a',
     * ciType=b}.
     */
    @Override
    public String toString() {
        return "DefinedPlaceholderReference{" +
                "id='" + id + '\'' +
                ", ciType=" + ciType +
                '}';
    }
}
