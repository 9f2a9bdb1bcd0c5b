package com.torrotro.xltest.repository;

import com.torrotro.xlt.plugin.api.testrun.Event;

import java.util.List;

/** Where the events of imported test runs are stored. */
public interface EventRepository {
    void insertRun(List<Event> run);
}
