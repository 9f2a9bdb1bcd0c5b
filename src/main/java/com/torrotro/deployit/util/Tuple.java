/*
 * Holds two values in final fields, readable directly or through getters.
 */
package com.torrotro.deployit.util;

/** An immutable pair. */
public class Tuple<A, B> {
    public final A a;
    public final B b;

    public Tuple(A a, B b) {
        this.a = a;
        this.b = b;
    }

    public A getA() {
        return a;
    }

    public B getB() {
        return b;
    }
}
