package com.torrotro.deployit.task;

public enum FilterType {
    APPLICATION,
    ENVIRONMENT,
    /**
     * Has no case in ArchivedTaskSearchParameters.forFilterType, so it adds nothing.
     */
    NONE,
    BOTH // special for querying archive tasks with either application or environment at the same time
}
