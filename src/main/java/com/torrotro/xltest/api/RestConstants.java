/*
 * Path prefixes shared by the internal and version-one REST controllers.
 */
package com.torrotro.xltest.api;

public final class RestConstants {

    public static final String API_INTERNAL = "/api/internal";
    public static final String API_V1 = "/api/v1";

    private RestConstants() {};
}
