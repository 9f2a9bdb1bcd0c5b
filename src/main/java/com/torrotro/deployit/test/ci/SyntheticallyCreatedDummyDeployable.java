/*
 * Declares a deployable with four properties named for string, int, boolean and enum values,
 * though all four are declared as String, each with a plain getter and setter.
 */
package com.torrotro.deployit.test.ci;

import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseDeployable;

public class SyntheticallyCreatedDummyDeployable extends BaseDeployable {

    @Property
    private String stringProp;

    /**
     * Typed String, so the value is kept as text with no range or format check here.
     */
    @Property
    private String intProp;

    @Property
    private String boolProp;

    @Property
    private String enumProp;

    public String getStringProp() {
        return stringProp;
    }

    public void setStringProp(String stringProp) {
        this.stringProp = stringProp;
    }

    public String getIntProp() {
        return intProp;
    }

    public void setIntProp(String intProp) {
        this.intProp = intProp;
    }

    public String getBoolProp() {
        return boolProp;
    }

    public void setBoolProp(String boolProp) {
        this.boolProp = boolProp;
    }

    public String getEnumProp() {
        return enumProp;
    }

    public void setEnumProp(String enumProp) {
        this.enumProp = enumProp;
    }
}
