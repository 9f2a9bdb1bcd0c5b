/*
 * A test configuration item under the infrastructure root that carries one property of each common
 * kind: an enum, a boolean, a string, an int, a single reference to its own type, a set of such
 * references and a set of strings. Each property is a public field annotated with @Property and
 * also has a getter and setter that read or write that same field, so values can be reached either
 * directly or through the accessors. Only the boolean and the int set a label, and only the
 * boolean adds a description; the rest use the annotation defaults.
 */
package com.torrotro.deployit.test.ci;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot;
import com.torrotro.deployit.plugin.api.udm.Property;

import java.util.Set;

@Metadata(description = "A test CI",
        root = ConfigurationItemRoot.INFRASTRUCTURE)
public class ConfigurationItemUT extends SuperObjectWithConfigurationItemProperty {

    @Property
    public EnumUT theEnumUT;

    @Property(label = "A boolean", description="Something that can be true or false")
    public boolean aBool;

    @Property
    public String aPropertyWithANiceName;

    @Property(label = "A nice label")
    public int aPropertyWithANiceNameAndALabel;

    /**
     * The element type is this class itself, so an item can hold other items of its own type, or
     * even itself.
     */
    @Property
    public Set<ConfigurationItemUT> setOfConfigurationItemsUnderTest;

    @Property
    public ConfigurationItemUT aConfigurationItemUnderTest;

    @Property
    public Set<String> aSetOfStrings;

    public EnumUT getTheEnumUT() {
        return theEnumUT;
    }

    public void setTheEnumUT(EnumUT theEnumUT) {
        this.theEnumUT = theEnumUT;
    }

    /**
     * Accessor names keep the lowercase leading "a" of the field names, giving isaBool, setaBool
     * and the like.
     */
    public boolean isaBool() {
        return aBool;
    }

    public void setaBool(boolean aBool) {
        this.aBool = aBool;
    }

    public String getaPropertyWithANiceName() {
        return aPropertyWithANiceName;
    }

    public void setaPropertyWithANiceName(String aPropertyWithANiceName) {
        this.aPropertyWithANiceName = aPropertyWithANiceName;
    }

    public int getaPropertyWithANiceNameAndALabel() {
        return aPropertyWithANiceNameAndALabel;
    }

    public void setaPropertyWithANiceNameAndALabel(int aPropertyWithANiceNameAndALabel) {
        this.aPropertyWithANiceNameAndALabel = aPropertyWithANiceNameAndALabel;
    }

    public Set<ConfigurationItemUT> getSetOfConfigurationItemsUnderTest() {
        return setOfConfigurationItemsUnderTest;
    }

    public void setSetOfConfigurationItemsUnderTest(Set<ConfigurationItemUT> setOfConfigurationItemsUnderTest) {
        this.setOfConfigurationItemsUnderTest = setOfConfigurationItemsUnderTest;
    }

    public ConfigurationItemUT getaConfigurationItemUnderTest() {
        return aConfigurationItemUnderTest;
    }

    public void setaConfigurationItemUnderTest(ConfigurationItemUT aConfigurationItemUnderTest) {
        this.aConfigurationItemUnderTest = aConfigurationItemUnderTest;
    }

    public Set<String> getaSetOfStrings() {
        return aSetOfStrings;
    }

    public void setaSetOfStrings(Set<String> aSetOfStrings) {
        this.aSetOfStrings = aSetOfStrings;
    }
}
