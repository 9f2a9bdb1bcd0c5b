/*
 * Imports test result files for a test specification and stores them as runs of events. Both
 * public entry points build a FileMatcher and hand off to one private import. That import claims a
 * per-specification flag so only one import runs at a time for a specification. It then asks the
 * specification's test tool for a parser, globs the matching files and parses them into runs. For
 * each run it attaches metadata, inserts the run and records a qualification result. The flag is
 * released and the search root's connection is closed in a finally block.
 */
package com.torrotro.xltest.service;

import com.torrotro.overthere.OverthereFile;
import com.torrotro.xlt.plugin.api.resultparser.ImportException;
import com.torrotro.xlt.plugin.api.resultparser.NothingToImportException;
import com.torrotro.xlt.plugin.api.resultparser.TestResultParser;
import com.torrotro.xlt.plugin.api.resultparser.TestResultParserDriver;
import com.torrotro.xlt.plugin.api.testrun.Event;
import com.torrotro.xlt.plugin.api.testrun.TestRunsRepository;
import com.torrotro.xltest.domain.ActiveTestSpecification;
import com.torrotro.xltest.domain.BaseTestSpecification;
import com.torrotro.xltest.domain.Qualification;
import com.torrotro.xltest.domain.QualificationResult;
import com.torrotro.xltest.domain.Qualifier;
import com.torrotro.xltest.domain.TestToolFactory;
import com.torrotro.xltest.domain.TestToolNameAware;
import com.torrotro.xltest.repository.EventRepository;
import com.torrotro.xltest.repository.TestSpecificationRepository;
import com.torrotro.xltest.repository.TestToolRepository;
import com.torrotro.xltest.utils.glob.FileMatcher;
import com.torrotro.xltest.utils.glob.Globbit;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ImportService {
    private static final Logger LOG = LoggerFactory.getLogger(ImportService.class);
    private final TestToolRepository testToolRepository;
    private final EventRepository eventRepository;
    private final TestRunsRepository testRunsRepository;
    private final TestSpecificationRepository testSpecificationRepository;
    /**
     * Maps a specification id to its "import running" flag. Entries are never removed; the flag is
     * only reset to false once an import ends.
     */
    private final ConcurrentHashMap<String, AtomicBoolean> currentlyImporting = new ConcurrentHashMap<>();

    @Autowired
    public ImportService(final TestToolRepository testToolRepository, final TestRunsRepository testRunsRepository,
            final EventRepository eventRepository, final TestSpecificationRepository testSpecificationRepository) {
        this.testToolRepository = testToolRepository;
        this.testRunsRepository = testRunsRepository;
        this.eventRepository = eventRepository;
        this.testSpecificationRepository = testSpecificationRepository;
    }

    public void importTestResults(final BaseTestSpecification testSpecification, final String testRunId, final OverthereFile resultsSearchRoot, final Map<String, Object> metadata) throws ImportException {
        LOG.debug("importTestResults(spec={}, testRunId={} )", testSpecification.getName(), testRunId);

        if (testSpecification instanceof TestToolNameAware) {
            final FileMatcher fileMatcher = new FileMatcher("**/*");
            importTestResults(testSpecification, testRunId, resultsSearchRoot, fileMatcher, metadata);
        } else {
            throw new IllegalArgumentException("Can only import results from test specifications that are TestToolNameAware!");
        }
    }

    /**
     * Limits the files to the specification's own search pattern and adds no extra metadata, since
     * the map passed on is empty.
     */
    public void importTestResults(final ActiveTestSpecification testSpecification, final String testRunId, final OverthereFile resultsSearchRoot) throws ImportException {
        LOG.debug("importTestResults(spec={}, testRunId={} )", testSpecification.getName(), testRunId);

        final FileMatcher fileMatcher = new FileMatcher(testSpecification.getSearchPattern());
        importTestResults(testSpecification, testRunId, resultsSearchRoot, fileMatcher,Collections.emptyMap());
    }


    /**
     * An empty glob result is an error, not a no-op. The NothingToImportException names both the
     * root and the pattern.
     */
    private SortedSet<OverthereFile> globFiles(final OverthereFile root,
            final FileMatcher matcher,
            final Globbit.GlobMode globMode) throws NothingToImportException {
        final SortedSet<OverthereFile> overthereFiles = Globbit.find(root, matcher, globMode);
        if (overthereFiles.isEmpty()) {
            throw new NothingToImportException(String.format("No test results found in '%s' with pattern '%s'", root, matcher));
        }
        return overthereFiles;
    }

    private void importTestResults(final BaseTestSpecification testSpecification, final String testRunId, final OverthereFile resultsSearchRoot, final FileMatcher fileMatcher, Map<String, Object> metadata) throws ImportException {
        // The claim happens before the try block, so a rejected caller never runs the finally
        // block and cannot clear the flag held by the import already running.
        if (!setImporting(testSpecification.getId())) {
            throw new ConcurrentImportException();
        }

        LOG.debug("importLatestResults(testSpecId={})", testSpecification.getName());

        try {
            // The tool name is read through a cast to TestToolNameAware. The matching tool
            // configuration then builds a parser bound to this specification, root and event
            // repository.
            TestToolFactory scriptableTestTool = testToolRepository.findTestToolConfigurationByName(((TestToolNameAware) testSpecification).getTestToolName());
            TestResultParser testResultParser = scriptableTestTool.create(testSpecification, resultsSearchRoot, eventRepository);

            TestResultParserDriver testResultParserDriver = new TestResultParserDriver(testResultParser);

            // The tool decides the glob mode, so the same pattern can match differently depending
            // on the tool.
            final SortedSet<OverthereFile> filesToImport = globFiles(resultsSearchRoot, fileMatcher, scriptableTestTool.getGlobMode());
            LOG.debug("Found {} files to import. Sending them to the runner", filesToImport.size());

            final List<List<Event>> runs = testResultParserDriver.run(filesToImport, testSpecification.getName());

            // Files were found, but the parser may still yield no runs. That case is reported as
            // NothingToImportException too.
            if (runs.isEmpty()) {
                throw new NothingToImportException("No new test results are found.");
            }

            // Metadata is added before insertRun so that the stored events carry it. Each run is
            // inserted and then qualified before the next run is handled.
            for (List<Event> run : runs) {
                enrichEventsWithCustomMetaData(run, metadata);
                eventRepository.insertRun(run);
                qualifyRun(testSpecification, run);
            }
        } finally {
            // An entry for this id is always present here, because setImporting either created it
            // or found it. Resetting the flag to false lets the next import claim it, whether this
            // one succeeded or threw.
            currentlyImporting.get(testSpecification.getId()).set(false);
            if (resultsSearchRoot != null) {
                resultsSearchRoot.getConnection().close();
            }
        }
    }

    /**
     * Does nothing when the specification has no qualification. Otherwise the qualifier is keyed
     * by the test run id of the run's first event, so the run must hold at least one event.
     */
    private void qualifyRun(BaseTestSpecification testSpecification, List<Event> run) {
        final Qualification qualification = testSpecification.getQualification();
        if (qualification != null) {
            final Qualifier qualifier = qualification.getQualifier(testSpecification, run.get(0).getTestRunId(), testRunsRepository);
            final QualificationResult qualificationResult = qualifier.getQualificationResult(run);
            testSpecificationRepository.addQualificationResult(qualificationResult);
        }
    }

    /**
     * Every event in the run receives the same metadata map. With the empty map from the
     * ActiveTestSpecification path, no properties are added.
     */
    private void enrichEventsWithCustomMetaData(List<Event> events, Map<String, Object> metadata) {
        for (Event event : events) {
            event.updateWithProperties(metadata);
        }
    }

    // Marks the specification as being imported; returns false if an import is already running for it
    private synchronized boolean setImporting(String testSpecId) {
        // Being synchronized makes the check and the put atomic. Example: the first call for an id
        // stores true and returns true. A second call while that is true fails
        // compareAndSet(false, true) and returns false. Once the finally block resets the flag to
        // false, the next call succeeds.
        if (!currentlyImporting.containsKey(testSpecId)) {
            currentlyImporting.put(testSpecId, new AtomicBoolean(true));
            return true;
        } else {
            return currentlyImporting.get(testSpecId).compareAndSet(false, true);
        }
    }

}
