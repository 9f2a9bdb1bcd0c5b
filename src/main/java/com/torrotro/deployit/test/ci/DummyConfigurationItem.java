/*
 * An infrastructure-rooted test item with one property of each value kind: plain and password
 * strings, a boolean, an int, an enum, a set and a list of strings, a string-to-string map, and
 * single, set and list references to its own type. All fields are private and reached only through
 * getter and setter pairs that store and return values as given, with no checks or copying, so a
 * caller shares any collection it passes in. Only stringProperty is declared required; every other
 * property is marked optional.
 */
package com.torrotro.deployit.test.ci;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.util.List;
import java.util.Map;
import java.util.Set;

@Metadata(root = ConfigurationItemRoot.INFRASTRUCTURE)
public class DummyConfigurationItem extends BaseConfigurationItem {

	/**
	 * Two-constant enum used as the type of enumProperty.
	 */
	public enum SimpleEnum {
        ONE, TWO
    }

    /**
     * Marked as a password and optional, unlike stringProperty, which is also a String but is
     * required.
     */
    @Property(password = true, required = false)
    private String passwordProperty;

    @Property(required = true)
    private String stringProperty;

    /**
     * Primitive fields start at false and 0 in Java, so an unset optional boolean or int reads as
     * false or 0, never as null.
     */
    @Property(required = false)
    private boolean booleanProperty;

    @Property(required = false)
    private int integerProperty;

    @Property(required = false)
    private SimpleEnum enumProperty;

    @Property(required = false)
    private Set<String> stringSetProperty;

    /**
     * References to this same type let an item point at other items of its kind, singly here and
     * as a set or a list below.
     */
    @Property(required = false)
    private DummyConfigurationItem ciProperty;

    @Property(required = false)
    private Set<DummyConfigurationItem> setOfCiProperty;

    @Property(required = false)
    private List<String> stringsListProperty;

    @Property(required = false)
    private List<DummyConfigurationItem> listOfCiProperty;

    @Property(required = false)
    private Map<String, String> mapProperty;

    public String getStringProperty() {
        return stringProperty;
    }

    public void setStringProperty(String stringProperty) {
        this.stringProperty = stringProperty;
    }

    /**
     * The boolean getter uses the get prefix rather than is.
     */
    public boolean getBooleanProperty() {
        return booleanProperty;
    }

    public void setBooleanProperty(boolean booleanProperty) {
        this.booleanProperty = booleanProperty;
    }

    public int getIntegerProperty() {
        return integerProperty;
    }

    public void setIntegerProperty(int integerProperty) {
        this.integerProperty = integerProperty;
    }

    public SimpleEnum getEnumProperty() {
        return enumProperty;
    }

    public void setEnumProperty(SimpleEnum enumProperty) {
        this.enumProperty = enumProperty;
    }

    public Set<String> getStringSetProperty() {
        return stringSetProperty;
    }

    public void setStringSetProperty(Set<String> stringSetProperty) {
        this.stringSetProperty = stringSetProperty;
    }

    public DummyConfigurationItem getCiProperty() {
        return ciProperty;
    }

    public void setCiProperty(DummyConfigurationItem ciProperty) {
        this.ciProperty = ciProperty;
    }

    public Set<DummyConfigurationItem> getSetOfCiProperty() {
        return setOfCiProperty;
    }

    public void setSetOfCiProperty(Set<DummyConfigurationItem> setOfCiProperty) {
        this.setOfCiProperty = setOfCiProperty;
    }

    public List<String> getStringsListProperty() {
        return stringsListProperty;
    }

    public void setStringsListProperty(List<String> stringsListProperty) {
        this.stringsListProperty = stringsListProperty;
    }

    public List<DummyConfigurationItem> getListOfCiProperty() {
        return listOfCiProperty;
    }

    public void setListOfCiProperty(List<DummyConfigurationItem> listOfCiProperty) {
        this.listOfCiProperty = listOfCiProperty;
    }

    public String getPasswordProperty() {
        return passwordProperty;
    }

    public void setPasswordProperty(String passwordProperty) {
        this.passwordProperty = passwordProperty;
    }

    public Map<String, String> getMapProperty() {
        return mapProperty;
    }

    public void setMapProperty(Map<String, String> mapProperty) {
        this.mapProperty = mapProperty;
    }
}
