package com.torrotro.xltest.domain;

/** Something that plans its own execution. */
public interface Planable<T> {
    T plan();
}
