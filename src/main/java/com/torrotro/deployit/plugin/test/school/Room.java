/*
 * Declares an infrastructure-rooted container with one optional teacher property, a list of Person
 * items annotated as contained within the room.
 */
package com.torrotro.deployit.plugin.test.school;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseContainer;

import java.util.List;

@Metadata(root = Metadata.ConfigurationItemRoot.INFRASTRUCTURE)
public class Room extends BaseContainer {

    @Property(required = false, asContainment = true)
    private List<Person> teacher;

}
