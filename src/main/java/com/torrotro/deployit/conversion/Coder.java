package com.torrotro.deployit.conversion;

/**
 * Turns bytes into text-safe bytes marked with an identifier prefix, and back.
 */
public interface Coder {
    /** The prefix encoded values start with. */
    String identifier();

    byte[] encode(byte[] bytes);

    /** Throws a RuntimeException for bytes not encoded by this coder. */
    byte[] decode(byte[] bytes);
}
