/*
 * Fields are set only by the three-argument constructor, and there are no setters. FIELD access
 * lets JAXB read and write the fields directly, so unmarshalling through the no-argument
 * constructor still fills all three.
 */
package com.torrotro.deployit.core.api.dto;

import java.util.Calendar;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A stored version of a configuration item: its name, when and by whom it was made.
 */
@XmlRootElement(name = "revision")
@XmlAccessorType(XmlAccessType.FIELD)
public class Revision {
    private String revisionName;
    private Calendar createdAt;
    private String username;

    public Revision() {
    }

    public Revision(String revisionName, Calendar createdAt, String username) {
        this.revisionName = revisionName;
        this.createdAt = createdAt;
        this.username = username;
    }

    public String getRevisionName() {
        return revisionName;
    }

    public Calendar getCreatedAt() {
        return createdAt;
    }

    public String getUsername() {
        return username;
    }
}
