package com.torrotro.xltest.domain;

/** The id of a test run as its events carry it (run_id). */
public final class TestRunId {
    private final String id;

    public TestRunId(String id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TestRunId && ((TestRunId) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
