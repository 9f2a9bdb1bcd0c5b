/*
 * An immutable verdict on whether one test run qualified, keyed by test specification id and run
 * id, as TestSpecificationRepository.addQualificationResult receives it.
 */
package com.torrotro.xltest.domain;

/** Whether a run of a test specification qualified. */
public class QualificationResult {
    private final String testSpecificationId;
    private final String testRunId;
    private final boolean qualified;

    public QualificationResult(String testSpecificationId, String testRunId, boolean qualified) {
        this.testSpecificationId = testSpecificationId;
        this.testRunId = testRunId;
        this.qualified = qualified;
    }

    public String getTestSpecificationId() {
        return testSpecificationId;
    }

    public String getTestRunId() {
        return testRunId;
    }

    public boolean isQualified() {
        return qualified;
    }
}
