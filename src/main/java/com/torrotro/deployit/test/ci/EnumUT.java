/*
 * Two-constant enum used as the type of ConfigurationItemUT's theEnumUT property.
 */
package com.torrotro.deployit.test.ci;

public enum EnumUT {
    FIRST, SECOND
}
