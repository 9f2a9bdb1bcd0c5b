package com.torrotro.xltest.domain;

import com.torrotro.overthere.OverthereFile;
import com.torrotro.xlt.plugin.api.resultparser.TestResultParser;
import com.torrotro.xltest.repository.EventRepository;
import com.torrotro.xltest.utils.glob.Globbit;

/** A configured test tool: makes the parser for a specification's results and says whether results are files or directories. */
public interface TestToolFactory {
    TestResultParser create(BaseTestSpecification testSpecification, OverthereFile resultsSearchRoot, EventRepository eventRepository);

    Globbit.GlobMode getGlobMode();
}
