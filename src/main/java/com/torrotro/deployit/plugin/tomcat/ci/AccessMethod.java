/*
 * Lists HTTP and HTTPS, each paired with its lowercase scheme string returned by getValue.
 */
package com.torrotro.deployit.plugin.tomcat.ci;

public enum AccessMethod {
    
    HTTP("http"),
    HTTPS("https");

    private String value;

    private AccessMethod(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
