package com.torrotro.xltest.domain;

/** A test specification whose results are read by the named test tool. */
public interface TestToolNameAware {
    String getTestToolName();
}
