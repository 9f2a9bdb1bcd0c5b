/*
 * Pairs a component name with its version string. Equality and hashing compare both exact strings.
 * Ordering compares only the numeric parts of the version, never the component, so callers should
 * compare versions of one component.
 */
package com.torrotro.deployit.server.api.upgrade;

import java.util.Objects;

/**
 * The version a component (the server or a plugin) is at. Versions of one component order by
 * their dotted numbers ("3.9.4" before "3.10.0"); a qualifier after '-' is ignored in the order.
 */
public final class Version implements Comparable<Version> {
    private final String component;
    private final String version;

    private Version(String component, String version) {
        this.component = component;
        this.version = version;
    }

    public static Version valueOf(String component, String version) {
        return new Version(component, version);
    }

    public String getComponent() {
        return component;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public int compareTo(Version o) {
        // Drops everything from the first '-' and splits on dots, e.g. "3.10.0-rc1" gives [3, 10,
        // 0] and "3.9.4" gives [3, 9, 4]. Comparing part by part, 10 > 9 decides. Missing parts
        // count as 0, so "3.1" compares equal to "3.1.0" even though equals tells them apart.
        String[] a = version.split("-", 2)[0].split("\\."), b = o.version.split("-", 2)[0].split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int c = Integer.compare(number(a, i), number(b, i));
            if (c != 0) return c;
        }
        return 0;
    }

    private static int number(String[] parts, int i) {
        // Keeps only the leading digits of a part, so "4beta" gives 4, while a part with no
        // leading digit, or a part past the end, gives 0. Digits too large for an int make
        // parseInt throw.
        String digits = i < parts.length ? parts[i].replaceAll("\\D.*", "") : "";
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Version && component.equals(((Version) o).component) && version.equals(((Version) o).version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(component, version);
    }

    @Override
    public String toString() {
        return component + " " + version;
    }
}
