package com.torrotro.xltest.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.util.List;
import java.util.Map;

/** Where the events of test runs are kept. Query parameters match event properties exactly. */
@Metadata(description = "Event store", virtual = true)
public abstract class Store extends BaseConfigurationItem {
    public abstract List<Event> getEventsOfRun(TestRunId testRunId);

    public abstract List<Event> getEventsOfRun(TestRunId testRunId, Map<String, Object> queryParameters);

    /** Events with "_ts" (milliseconds) in [startTime, endTime). */
    public abstract List<Event> getEventsBetween(long startTime, long endTime, Map<String, Object> queryParameters);
}
