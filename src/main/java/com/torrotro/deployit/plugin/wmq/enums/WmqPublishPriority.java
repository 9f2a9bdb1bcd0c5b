/*
 * Twelve constants; ZERO has ordinal 2, so a digit constant's ordinal minus 2 gives its number,
 * for example NINE is 11 minus 2, which is 9.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqPublishPriority {
    AS_PUBLISHED,
    AS_QUEUE_DEFINED,
    ZERO,
    ONE,
    TWO,
    THREE,
    FOUR,
    FIVE,
    SIX,
    SEVEN,
    EIGHT,
    NINE
}
