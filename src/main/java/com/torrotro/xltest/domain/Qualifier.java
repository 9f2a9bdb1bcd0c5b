package com.torrotro.xltest.domain;

import com.torrotro.xlt.plugin.api.testrun.Event;

import java.util.List;

/** Judges the events of one run. */
public interface Qualifier {
    QualificationResult getQualificationResult(List<Event> events);
}
