package com.torrotro.xltest.repository;

import com.torrotro.xltest.domain.TestToolFactory;

/** The configured test tools, by name. */
public interface TestToolRepository {
    TestToolFactory findTestToolConfigurationByName(String name);
}
