package com.torrotro.xltest.domain;

/** A test specification: its id, name and the qualification its runs get (none: runs are not qualified). */
public class BaseTestSpecification {
    private final String id;
    private final String name;
    private final Qualification qualification;

    public BaseTestSpecification(String id, String name, Qualification qualification) {
        this.id = id;
        this.name = name;
        this.qualification = qualification;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Qualification getQualification() {
        return qualification;
    }
}
