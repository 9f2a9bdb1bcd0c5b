/*
 * Seven mapping configuration alias choices with mixed-case names, from None to KerberosMapping.
 */
package com.torrotro.deployit.plugin.was.util;

public enum MappingConfigAlias {
    None,
    ClientContainer,
    WSLogin,
    WSKRB5Login,
    DefaultPrincipalMapping,
    TrustedConnectionMapping,
    KerberosMapping
}
