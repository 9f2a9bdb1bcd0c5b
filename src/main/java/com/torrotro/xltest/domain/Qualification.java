package com.torrotro.xltest.domain;

import com.torrotro.xlt.plugin.api.testrun.TestRunsRepository;

/** How the runs of a test specification are qualified: gives the qualifier of one run. */
public interface Qualification {
    Qualifier getQualifier(BaseTestSpecification testSpecification, String testRunId, TestRunsRepository testRunsRepository);
}
