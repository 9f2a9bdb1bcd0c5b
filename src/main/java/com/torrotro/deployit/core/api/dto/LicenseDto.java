/*
 * Holds three license strings and maps them to XML under a "license-info" root through JAXB,
 * taking element names from the annotated getters; values are stored and returned as given,
 * without parsing or checks.
 */
package com.torrotro.deployit.core.api.dto;

import com.torrotro.deployit.engine.api.dto.AbstractDto;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Stores information about the license.
 */
@XmlRootElement(name = "license-info")
public class LicenseDto extends AbstractDto {
    private String licensedTo;

    private String contact;

    private String expiresAfter;

    /**
     * JAXB needs this no-argument constructor to create the object when reading XML, before
     * filling the fields.
     */
    public LicenseDto() {
    }

    public LicenseDto(String licensedTo, String contact, String expiresAfter) {
        this.licensedTo = licensedTo;
        this.contact = contact;
        this.expiresAfter = expiresAfter;
    }

    /**
     * The accessors are spelled "Licenced" while the element is "licensed-to".
     */
    @XmlElement(name = "licensed-to")
    public String getLicencedTo() {
        return licensedTo;
    }

    public void setLicencedTo(String licencedTo) {
        this.licensedTo = licencedTo;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    /**
     * Expiry stays plain text, so no date format is enforced.
     */
    @XmlElement(name = "expires-after")
    public String getExpiresAfter() {
        return expiresAfter;
    }

    public void setExpiresAfter(String expiresAfter) {
        this.expiresAfter = expiresAfter;
    }
}
