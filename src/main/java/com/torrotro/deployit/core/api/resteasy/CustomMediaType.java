/*
 * Holds a media type string constant for CSV content.
 */
package com.torrotro.deployit.core.api.resteasy;

public class CustomMediaType {
    public static final String TEXT_CSV = "text/csv";
}
