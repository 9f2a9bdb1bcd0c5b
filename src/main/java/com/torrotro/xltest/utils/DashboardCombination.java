package com.torrotro.xltest.utils;

import com.torrotro.xltest.domain.Event;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A dashboard of one day: the latest event per test page (a result, or a newer timeout of its suite), the timeouts
 * that replaced a result, those a newer result superseded, and all latest timeouts per suite.
 */
public class DashboardCombination {
    private Map<String, Event> eventMap;
    private Set<Event> appliedTimeouts;
    private Set<Event> oldTimeoutsThatNowHaveAResult;
    private List<Event> timeouts;

    public Map<String, Event> getEventMap() {
        return eventMap;
    }

    public void setEventMap(Map<String, Event> eventMap) {
        this.eventMap = eventMap;
    }

    public Set<Event> getAppliedTimeouts() {
        return appliedTimeouts;
    }

    public void setAppliedTimeouts(Set<Event> appliedTimeouts) {
        this.appliedTimeouts = appliedTimeouts;
    }

    public Set<Event> getOldTimeoutsThatNowHaveAResult() {
        return oldTimeoutsThatNowHaveAResult;
    }

    public void setOldTimeoutsThatNowHaveAResult(Set<Event> oldTimeoutsThatNowHaveAResult) {
        this.oldTimeoutsThatNowHaveAResult = oldTimeoutsThatNowHaveAResult;
    }

    public List<Event> getTimeouts() {
        return timeouts;
    }

    public void setTimeouts(List<Event> timeouts) {
        this.timeouts = timeouts;
    }
}
