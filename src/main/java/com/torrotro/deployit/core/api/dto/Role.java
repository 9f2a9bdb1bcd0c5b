/*
 * Holds a role's id and name, both written as XML attributes. The id is a boxed Integer, so it can
 * be null, as Role(String) leaves it. There is no root element, so a role is written only inside
 * another object such as Roles.
 */
package com.torrotro.deployit.core.api.dto;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * A security role.
 */
public class Role extends AbstractDTO {

    private Integer id;
    private String name;

    public Role() {
    }

    public Role(String name) {
        this.name = name;
    }

    public Role(Integer id, String name) {
        this.id = id;
        this.name = name;
    }

    @XmlAttribute
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    @XmlAttribute
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
