package com.torrotro.xltest.domain;

/** A test specification whose results are imported from the files its search pattern finds, with its test tool. */
public class ActiveTestSpecification extends BaseTestSpecification implements TestToolNameAware {
    private final String testToolName;
    private final String searchPattern;

    public ActiveTestSpecification(String id, String name, Qualification qualification, String testToolName, String searchPattern) {
        super(id, name, qualification);
        this.testToolName = testToolName;
        this.searchPattern = searchPattern;
    }

    @Override
    public String getTestToolName() {
        return testToolName;
    }

    public String getSearchPattern() {
        return searchPattern;
    }
}
