package com.torrotro.xltest.repository;

import com.torrotro.xltest.domain.QualificationResult;

/** The test specifications and the qualification results of their runs. */
public interface TestSpecificationRepository {
    void addQualificationResult(QualificationResult qualificationResult);
}
