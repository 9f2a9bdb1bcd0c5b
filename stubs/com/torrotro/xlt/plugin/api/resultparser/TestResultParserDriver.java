// Stand-in for the maker's test-results plugin API: runs a parser over result files and splits its events into
// test runs by their run id, in the order the runs first appear.
package com.torrotro.xlt.plugin.api.resultparser;

import com.torrotro.overthere.OverthereFile;
import com.torrotro.xlt.plugin.api.testrun.Event;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

public class TestResultParserDriver {
    private final TestResultParser parser;

    public TestResultParserDriver(TestResultParser parser) {
        this.parser = parser;
    }

    public List<List<Event>> run(SortedSet<OverthereFile> files, String testSpecificationName) throws ImportException {
        Map<String, List<Event>> runs = new LinkedHashMap<>();
        for (Event event : parser.parse(files, testSpecificationName)) {
            runs.computeIfAbsent(event.getTestRunId(), id -> new ArrayList<>()).add(event);
        }
        return new ArrayList<>(runs.values());
    }
}
