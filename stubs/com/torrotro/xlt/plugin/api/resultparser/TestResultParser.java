// Stand-in for the maker's test-results plugin API: a test tool's parser, reading result files into events.
package com.torrotro.xlt.plugin.api.resultparser;

import com.torrotro.overthere.OverthereFile;
import com.torrotro.xlt.plugin.api.testrun.Event;

import java.util.List;
import java.util.SortedSet;

public interface TestResultParser {
    /** The events in the files, in file order; those already imported are left out. */
    List<Event> parse(SortedSet<OverthereFile> files, String testSpecificationName) throws ImportException;
}
