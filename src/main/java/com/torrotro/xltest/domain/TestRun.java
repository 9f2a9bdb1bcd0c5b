/*
 * A test run configuration item that turns its test set's plan into an executable task block and
 * answers event queries for one or more runs. plan() wraps the plan tree in serial steps that
 * register event processors with the dispatcher, emit a start event, run the plan, emit a finish
 * event, then copy the processors' stores into usedStores and unregister them. Every query goes
 * through getUsedStores(), which uses the persisted store set once the run is done and derives one
 * from live handlers or the repository before that. getDashboardCombination builds on these
 * queries: it keeps the newest result per page within one day and lets newer suite timeouts
 * override those results.
 */
package com.torrotro.xltest.domain;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.torrotro.deployit.engine.api.execution.StepState;
import com.torrotro.deployit.engine.tasker.Block;
import com.torrotro.deployit.engine.tasker.BlockBuilder;
import com.torrotro.deployit.engine.tasker.BlockBuilders;
import com.torrotro.deployit.engine.tasker.TaskStep;
import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.RepositoryServiceHolder;
import com.torrotro.deployit.repository.SearchParameters;
import com.torrotro.xltest.plan.LeadTimePlan;
import com.torrotro.xltest.plan.ParallelPlan;
import com.torrotro.xltest.plan.Plan;
import com.torrotro.xltest.plan.SerialPlan;
import com.torrotro.xltest.plan.TestPlan;
import com.torrotro.xltest.repository.ScriptExecutionException;
import com.torrotro.xltest.service.EventDispatcher;
import com.torrotro.xltest.utils.DashboardCombination;

import java.io.FileNotFoundException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import javax.script.ScriptContext;
import javax.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import static com.google.common.collect.Lists.newArrayList;
import static com.torrotro.deployit.engine.tasker.BlockBuilders.parallel;
import static com.torrotro.deployit.engine.tasker.BlockBuilders.serial;
import static com.torrotro.deployit.engine.tasker.BlockBuilders.steps;

/**
 * The class is also its own Planable: plan() turns the test set's Plan into a Block, and
 * ScriptExecutionStep runs the script this configuration item inherits from
 * ScriptedConfigurationItem.
 */
@Metadata(description = "Test run base type", root = Metadata.ConfigurationItemRoot.APPLICATIONS, virtual = true)
public class TestRun extends ScriptedConfigurationItem implements Planable<Block> {

    ////// Fields /////////////////////////////////////////////////////////////////////

    private static final Logger LOG = LoggerFactory.getLogger(TestRun.class);

    /**
     * TEST_SET_ID and EVENT_URI are keys in the start event map; TEST_RUN is not read anywhere in
     * this class.
     */
    public static final String TEST_SET_ID = "testSetId";
    public static final String TEST_RUN = "testRun";
    public static final String EVENT_URI = "eventUri";

    /**
     * Property key for the run id, used both in emitted events and in query maps;
     * getEventsBetweenInRunId rewrites it when it queries another run.
     */
    public static final String ID = "run_id";


    /**
     * Transient, so it is not persisted with the item; getUsedStores copes with it being null, but
     * the step classes dereference it directly.
     */
    @Autowired
    private transient EventDispatcher eventDispatcher;

    @Property(label = "Test set name", description = "test set")
    private TestSetDefinition testSetDefinition;

    /**
     * Kept as a string; getUri() builds a new URI from it on every call, and setUri() stores its
     * string form.
     */
    @Property(description = "callback URI", required = false)
    private String uri;

    @Property(description = "Start time of the test run", required = false)
    private Date startTime;

    @Property(description = "Time the test run finished", required = false)
    private Date finishedTime;

    /**
     * Filled by RemoveListenersStep at the end of a run. Until then getUsedStores derives the set
     * from live handlers or the repository.
     */
    @Property(description = "Stores in which events were persisted during this test run", required = false)
    private Set<Store> usedStores;

     @Property(description = "Final qualificationResult", required = false)
    private boolean qualificationResult;

    /**
     * Strips the repository folder prefix, so "Applications/TestRuns/42" gives the id "42". An id
     * without that prefix is used as it is.
     */
    public TestRunId getTestRunId () {
        String id = getId();
        if (getId().startsWith("Applications/TestRuns/")) {
            id = id.substring("Applications/TestRuns/".length());
        }
        return new TestRunId(id);
    }

    public TestSetDefinition getTestSetDefinition() {
        return testSetDefinition;
    }

    public void setTestSetDefinition(TestSetDefinition testSetDefinition) {
        this.testSetDefinition = testSetDefinition;
    }

    public URI getUri() {
        return UriBuilder.fromUri(uri).build();
    }

    public void setUri(URI uri) {
        this.uri = uri.toString();
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getFinishedTime() {
        return finishedTime;
    }

    public void setFinishedTime(Date finishedTime) {
        this.finishedTime = finishedTime;
    }

    /**
     * A non-null finishedTime marks the run as done, and that stops getUsedStores from looking up
     * stores beyond the persisted set.
     */
    public boolean isFinished() {
        return finishedTime != null;
    }

    /**
     * When usedStores is non-null but empty, stores refers to that same set, so the lookups below
     * add into the field itself. A finished run with no persisted stores returns an empty set.
     */
    public Set<Store> getUsedStores() {
        Set<Store> stores = usedStores != null ? usedStores : new HashSet<Store>();

        if (stores.isEmpty() && !isFinished()) {
            if (eventDispatcher != null) {
                // These are the handlers that InitializeListenersStep registered under this run
                // id. Only EventProcessor handlers report stores.
                List<EventHandler> runSpecificEventHandlers = eventDispatcher.getRunSpecificEventHandlers(getTestRunId());
                for (EventHandler eh : runSpecificEventHandlers) {
                    if (eh instanceof EventProcessor) {
                        Set<Store> usedStoresInListener = ((EventProcessor) eh).getUsedStores();
                        if (usedStoresInListener != null) {
                            stores.addAll(usedStoresInListener);
                        }
                    }
                }
            } else {
                // With no dispatcher, every Store in the repository is used, so queries search all
                // stores rather than only those this run wrote to.
                RepositoryService repositoryService = RepositoryServiceHolder
                        .getRepositoryService();
                SearchParameters query = new SearchParameters().setType(Type.valueOf(Store.class));
                List<Store> allStores = repositoryService.listEntities(query);
                stores.addAll(allStores);
            }
        }
        return stores;
    }


    public boolean getQualificationResult() {
        return qualificationResult;
    }

    public void setQualificationResult(boolean qualificationResult) {
        this.qualificationResult = qualificationResult;
    }

    ////// Business functionality /////////////////////////////////////////////////////////////////////

    public List<Event> getEvents(Map queryParameters, final String sortingProperty) {
        // Events that lack the sorting property, or whose value is not Comparable, are dropped
        // rather than placed at the end. The rest are sorted in ascending order by that value.
        List<Event> events = getEvents(queryParameters) ;
        List<Event> filteredEvents = Lists.newArrayList(Iterables.filter(events, new Predicate<Event>() {
            public boolean apply(@Nullable Event e) {
                return e.hasProperty(sortingProperty) && e.get(sortingProperty) instanceof Comparable;
            }
        }));
        Collections.sort(filteredEvents, new Comparator<Event>() {
            public int compare(Event o1, Event o2) {
                Comparable s1 = (Comparable) o1.get(sortingProperty);
                Comparable s2 = (Comparable) o2.get(sortingProperty);
                return s1.compareTo(s2);
            }
        });

        return filteredEvents;
    }


    /**
     * Results are concatenated store by store in set iteration order, with no sorting. The same
     * query map is passed unchanged to every store.
     */
    public List<Event> getEvents(Map queryParameters) {
        List<Event> events = new ArrayList<Event>();
        for (Store s : getUsedStores()) {
            events.addAll(s.getEventsOfRun(getTestRunId(), queryParameters));
        }
        return events;
    }

    public List<Event> getEvents() {
        List<Event> events = new ArrayList<Event>();
        for (Store s : getUsedStores()) {
            events.addAll(s.getEventsOfRun(getTestRunId()));
        }
        return events;
    }

    /**
     * If run_id names this run, its own stores are queried. Otherwise the other run is read from
     * the same "Applications/TestRuns/" folder that getTestRunId strips, and that run's stores are
     * queried instead.
     */
    public List<Event> getEventsBetweenInRunId(long startTime, long endTime, Map queryParameters, String run_id) {

        if (run_id.equals(this.getTestRunId().toString())) {
            return getEventsBetween(startTime, endTime, queryParameters);
        }

        RepositoryService repositoryService = RepositoryServiceHolder.getRepositoryService();
        TestRun otherRun = (TestRun) repositoryService.read("Applications/TestRuns/" + run_id);

        // Only an existing ID key is overwritten, and it is overwritten in the caller's map, so
        // the caller sees the new value afterwards.
        if (queryParameters.containsKey(ID)) {
            queryParameters.put(ID, run_id);
        }

        return otherRun.getEventsBetween(startTime, endTime, queryParameters);
    }

    public List<Event> getEventsBetween(long startTime, long endTime, Map queryParameters) {
        List<Event> events = new ArrayList<Event>();
        Set<Store> stores = getUsedStores();
        for (Store s : stores) {
            events.addAll(s.getEventsBetween(startTime, endTime, queryParameters));
        }
        return events;
    }

    /**
     * Each matchingKVs entry is a "key:value" string. For example, "type:result" becomes a
     * template event {type=result} whose keys are the properties to match. Matching events from
     * all given runs are grouped by the value of mapProperty.
     */
    public Map<String, List<Event>> getEventsFromRunsAsMapGroupedBy(
            String mapProperty, List<TestRun> runs, String... matchingKVs) {

        Map<String, Object> properties = makeEventProperties(matchingKVs);
        Set<String> keySet = properties.keySet();
        String[] matchingProperties = keySet.toArray(new String[keySet.size()]);

        Event event = new Event(properties);

        List<Event> allEvents = this.getCorrespondingEventsFromOtherRuns(event, runs, matchingProperties);

        Map<String, List<Event>> map = new HashMap<String, List<Event>>();
        for (Event e : allEvents) {
            // The group value is cast to String, so mapProperty must hold string values.
            String groupByValue = (String) e.get(mapProperty);
            if (map.get(groupByValue) == null) {
                map.put(groupByValue, new ArrayList<Event>());
            }
            map.get(groupByValue).add(e);
        }

        for (String key : map.keySet()) {

            Collections.sort(map.get(key), new Comparator<Event>() {

                public int compare(Event r1, Event r2) {
                    // The arguments are reversed, so each group is sorted newest first by "_ts".
                    Long ts1 = (Long) r1.get("_ts");
                    Long ts2 = (Long) r2.get("_ts");
                    return ts2.compareTo(ts1);
                }
            });

        }


        return map;
    }

    /**
     * Builds a one-day window around this run and finds the finished jobStatus events in it. It
     * then collects the result events of every run that finished in that window and overlays the
     * newest timeout per suite through aggregateResults.
     */
    public DashboardCombination getDashboardCombination(Map queryParameters) {
        // 1. get timeframe
        String environment = (String) this.getProperty("environment");

        Date startTime = (Date) this.getProperty("startTime");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.format(startTime);
        // An unfinished run falls back to its start time, so the window is the start day.
        Date now = (Date) this.getProperty("finishedTime");
        if (now == null) {
            now = startTime;
        }
        int hours = now.getHours();
        int minutes = now.getMinutes();
        int seconds = now.getSeconds();
        // Seconds since local midnight; for example, 14:30:15 gives 14*3600+30*60+15 = 52215. The
        // largest value is 86399, and 86399*1000 fits in an int, so the int multiplication below
        // does not overflow.
        int totalseconds = hours*60*60 + minutes*60 + seconds;

        // Only whole seconds are subtracted, so any milliseconds of the reference time remain in
        // start_of_day.
        Date start_of_day = new Date(now.getTime() - totalseconds * 1000);
        //if testrun started yesterday (23.59) but completed today (00.01) - ditch today and get yesterday
        if ((this.getProperty("finishedTime") != null) &&
            ((Date) this.getProperty("startTime")).getDay() !=
                        ((Date) this.getProperty("finishedTime")).getDay()) {
        	now = start_of_day;
            start_of_day = new Date(start_of_day.getTime() - 86400000);
        }

        // 2. get all finish events of finished jobs
        Map<String, Object> eventProperties = new HashMap<String, Object>();

        // For DEVELOP the environment filter is left out, so finished jobs from every environment
        // count.
        eventProperties.put("type", "jobStatus");
        eventProperties.put("status", "finished");
        if (!environment.equals("DEVELOP"))
        	eventProperties.put("environment", environment);

        // The window is [from, from + 86,400,000 ms], which is one day from start_of_day.
        long twentyFourHoursInMillis = 86400000;
        long from = start_of_day.getTime();
        long to = from + twentyFourHoursInMillis;
        List<Event> finished_events = getEventsBetween(from, to, eventProperties);

        // 3. get all run_ids
        Set<String> run_ids = new HashSet<String>();

        // A set is used so that each run with several finish events is queried only once.
        for (Event finishEvent : finished_events) {
            run_ids.add(finishEvent.getTestRunId().toString());
        }

        // 4. get all results from all run_ids in timeframe
        List<Event> result_events = new ArrayList<Event>();

        // Query parameters are copied in after "type", so a caller-supplied "type" would replace
        // "result". The run_id entry is overwritten on each pass of the loop.
        eventProperties = new HashMap<String, Object>();
        eventProperties.put("type", "result");
        addQueryParamsToEventProperties(eventProperties, queryParameters);
        for (String theRunId : run_ids) {
            // add run_id per iteration
            eventProperties.put("run_id", theRunId);
            // Because the map already holds the ID key, getEventsBetweenInRunId keeps it set to
            // theRunId. For other runs, their own stores are searched.
            List<Event> eventsInRunInTimeframe = getEventsBetweenInRunId(from, to, eventProperties, theRunId);
            result_events.addAll(eventsInRunInTimeframe);
        }


        // 4. get the needed jobStatus events to potentially let results overwrite them
        List<Event> timeouts = new ArrayList<Event>();

        // Timeouts come only from this run's finished events and must match every query parameter.
        // A reason other than "timeout" excludes the event.
        for (Event finishEvent : finished_events) {
            if (isTimeoutEvent(finishEvent) && matchingQueryParameters(finishEvent, queryParameters)) {
                timeouts.add(finishEvent);
            }
        }

        // 4.1. remove all but the most recent slice of the timeouts
        timeouts = mostRecentSlice(timeouts);

        // 5. return combined list of either jobStatus:timeout or result(slice)
        DashboardCombination combination = aggregateResults(result_events, timeouts);

        int jobStatus = 0;
        int results = 0;

        for (String uc : combination.getEventMap().keySet()) {
            Event evInMap = combination.getEventMap().get(uc);
            String type = evInMap.getType();
            if (type.equals("jobStatus")) {
                jobStatus++;
            }
            if (type.equals("result")) {
            	results++;
            }
        }

        return combination;

    }

    /**
     * Keys results by pageName and keeps the newest one per page. For each result, the first
     * timeout whose suiteName plus "." prefixes the page decides what happens next. A newer
     * timeout replaces the page entry and is recorded as applied. An older one is recorded as
     * superseded.
     */
    private DashboardCombination aggregateResults(List<Event> events, List<Event> timeouts) {

        DashboardCombination combinedResult = new DashboardCombination();

        Map<String, Event> agg = new HashMap<String, Event>();

        Set<Event> appliedTimeouts = new HashSet<Event>();
        Set<Event> oldTimeoutsThatNowHaveAResult = new HashSet<Event>();

        String keyAttr = "pageName";

        for (Event e : events) {
            String key = (String) e.get(keyAttr);

            Event other = agg.get(key);
            // keep the most recent event per key
            if (other == null || (Long) other.get("_ts") < (Long) e.get("_ts")) {
                agg.put(key, e);
            }

            for (Event to : timeouts) {

                // The break stops at the first matching suite. A timeout with exactly the same _ts
                // as the result fits neither branch, so the loop moves on to the next timeout.
                if (key.startsWith((String) to.get("suiteName") + ".") && (Long) to.get("_ts") > (Long) e.get("_ts")) {
                    agg.put(key, to);
                    appliedTimeouts.add(to);
                    break;
                } else if (key.startsWith((String) to.get("suiteName") + ".") &&
                        (Long) to.get("_ts") < (Long) e.get("_ts")) {

                    oldTimeoutsThatNowHaveAResult.add(to);
                    break;
                }
            }
        }

        combinedResult.setAppliedTimeouts(appliedTimeouts);
        combinedResult.setOldTimeoutsThatNowHaveAResult(oldTimeoutsThatNowHaveAResult);
        combinedResult.setEventMap(agg);
        combinedResult.setTimeouts(timeouts);

        return combinedResult;
    }

    /**
     * Keeps one timeout per suiteName, the one with the largest _ts. On a tie the first one seen
     * stays. The returned order follows HashMap iteration.
     */
    private List<Event> mostRecentSlice(List<Event> timeouts) {
        Map<String, Event> slice_timeout_dict = new HashMap<String, Event>();

        for (Event to : timeouts) {
            if (slice_timeout_dict.keySet().contains(to.get("suiteName"))) {
                Event other_to = slice_timeout_dict.get(to.get("suiteName"));
                if ((Long) to.get("_ts") > (Long) other_to.get("_ts")) {
                    slice_timeout_dict.put((String) to.get("suiteName"), to);
                }
            } else {
                slice_timeout_dict.put((String) to.get("suiteName"), to);
            }
        }

        List<Event> all = new ArrayList<Event>();
        all.addAll(slice_timeout_dict.values());
        return all;
    }


    /**
     * Every query key must be present on the event with an equal value. An empty map matches every
     * event.
     */
    private boolean matchingQueryParameters(Event e, Map<String, Object> queryParameters) {
        for (String k : queryParameters.keySet()) {
            if (e.hasProperty(k) && e.get(k).equals(queryParameters.get(k))) {
                //this is good, continue;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * The constant is placed first so that an event without a "reason" gives false instead of
     * throwing.
     */
    private boolean isTimeoutEvent(Event finishEvent) {
        return "timeout".equals(finishEvent.get("reason"));
    }

    /**
     * Keys already in eventProperties are overwritten by the query parameters.
     */
    private void addQueryParamsToEventProperties(Map<String, Object> eventProperties, Map<String, Object> queryParameters) {
        for (String key : queryParameters.keySet()) {
            eventProperties.put(key, queryParameters.get(key));
        }
    }

    /**
     * Selects the winning map entries whose "result" equals the given string. Entries without a
     * "result" property, such as applied timeouts, are skipped.
     */
    public List<Event> getResultEventsFromDashboardCombination(DashboardCombination combination, String result) {
        Map<String, Event> eventMap = combination.getEventMap();
        List<Event> events = new ArrayList<Event>();

        for (String testCase : eventMap.keySet()) {
            Event event = eventMap.get(testCase);
            if (event.hasProperty("result") && result.equals(event.get("result"))) {
                events.add(event);
            }
        }
        return events;
    }

    /**
     * Filters the winning entries by event type. For example, "jobStatus" returns the timeouts
     * that overrode a page result.
     */
    public Set<Event> getJobStatusEventsFromDashboardCombination(DashboardCombination combination, String type) {
        Map<String, Event> eventMap = combination.getEventMap();
        Set<Event> events = new HashSet<Event>();


        for (String testCase : eventMap.keySet()) {
            Event event = eventMap.get(testCase);

            if (event.getType().equals(type)) {
               events.add(event);
            }
        }
        return events;
    }

    /**
     * Returns the timeouts of suites that neither replaced a page result nor were superseded by a
     * newer one, which in practice means suites with no page results in the window. Matching is by
     * suiteName, not by event identity.
     */
    public List<Event> getNonAppliedTimeoutsNotHavingNewerResultsFromDashboardCombination(
            DashboardCombination combination) {
        List<Event> events = new ArrayList<Event>();
        Set<String> pageNamesOfAppliedTimeouts = new HashSet<String>();
        Set<String> pageNamesOfTimeoutsNowHavingResuts = new HashSet<String>();

        for (Event ev : combination.getAppliedTimeouts()) {

            String pageName = (String) ev.get("suiteName");
            pageNamesOfAppliedTimeouts.add(pageName);
        }
        for (Event oldTimeoutThatNowHasResults : combination.getOldTimeoutsThatNowHaveAResult()) {

            String pageName = (String) oldTimeoutThatNowHasResults.get("suiteName");
            pageNamesOfTimeoutsNowHavingResuts.add(pageName);
        }
        for (Event timeout : combination.getTimeouts()) {
            String pageName = (String) timeout.get("suiteName");
            if (!pageNamesOfAppliedTimeouts.contains(pageName) &&
                    !pageNamesOfTimeoutsNowHavingResuts.contains(pageName)) {
                events.add(timeout);
            }
        }
        return events;
    }

    /**
     * Later entries with the same key overwrite earlier ones.
     */
    private Map<String, Object> makeEventProperties(String[] matchingKVs) {
        Map<String, Object> eventProperties = new HashMap<String, Object>();

        for (int i = 0; i < matchingKVs.length; i++) {
            Pair p = parseKV(matchingKVs[i]);
            eventProperties.put(p.getKey(), p.getValue());
        }

        return eventProperties;
    }


    /**
     * Splits at the first colon, so "a:b:c" gives key "a" and value "b:c". A string without a
     * colon makes indexOf return -1, and substring then throws StringIndexOutOfBoundsException.
     */
    private Pair parseKV(String kv) {
        String key = kv.substring(0, kv.indexOf(':'));
        String value = kv.substring(key.length() + 1);
        return new Pair(key, value);
    }

    /**
     * The query map is built once from the template event and reused for each run. At debug level
     * every found event is logged.
     */
    public List<Event> getCorrespondingEventsFromOtherRuns(Event event, List<TestRun> otherRuns,
            String... matchingProperties) {
        List<Event> events = new ArrayList<Event>();

        Map queryParameters = makeQueryParameters(event, matchingProperties);

        for (TestRun previousRun : otherRuns) {
            List<Event> eventsOfPreviousRun = previousRun.getEvents(queryParameters);
            LOG.debug("Found " + eventsOfPreviousRun.size() + " events with matching properties in a previous run");
            events.addAll(eventsOfPreviousRun);
        }
        LOG.debug("Found " + events.size() + " CorrespondingEventsFromOlderRuns. They are:");
        for (Event e : events) {
            LOG.debug("    " + e.toString());
        }
        return events;
    }

    /**
     * Same as getCorrespondingEventsFromOtherRuns, except that the runs come from
     * getPreviousRuns(max) and so are newest first.
     */
    public List<Event> getCorrespondingEventsFromOlderRuns(Event event, int max, String... matchingProperties) {
        List<Event> events = new ArrayList<Event>();

        List<TestRun> previousRuns = getPreviousRuns(max);
        LOG.debug("While getting events from max " + max + " previous Runs, I got " + previousRuns.size() + " such runs");

        Map queryParameters = makeQueryParameters(event, matchingProperties);

        for (TestRun previousRun : previousRuns) {
            List<Event> eventsOfPreviousRun = previousRun.getEvents(queryParameters);
            LOG.debug("Found " + eventsOfPreviousRun.size() + " events with matching properties in a previous run");
            events.addAll(eventsOfPreviousRun);
        }
        LOG.debug("Found " + events.size() + " CorrespondingEventsFromOlderRuns. They are:");
        for (Event e : events) {
            LOG.debug("    " + e.toString());
        }
        return events;
    }

    /**
     * Returns an empty map, never null, when no properties are named. Each named property takes
     * its value from the event.
     */
    private Map makeQueryParameters(Event event, String... matchingProperties) {
        Map queryParameters = new HashMap();

        if (matchingProperties == null || matchingProperties.length == 0) {
            return queryParameters;
        }

        for (int i = 0; i < matchingProperties.length; i++) {
            String propertyKey = matchingProperties[i];
            queryParameters.put(propertyKey, event.get(propertyKey));
        }
        return queryParameters;
    }

    /**
     * The previous runs come newest first, and this run is appended last. getPreviousRuns returns
     * a new ArrayList, so adding to it is allowed.
     */
    public List<TestRun> getPreviousRunsIncludingThisOne(int max) {
        List<TestRun> runs = getPreviousRuns(max);
        runs.add(this);
        return runs;
    }

    /**
     * Lists every TestRun, keeps those with the same test set definition and sorts them by start
     * time, newest first. It then takes up to max runs that started strictly earlier. For example,
     * with start times 10, 8, 5 and 3, this run at 9 and max 2, the result is 8 and 5.
     */
    public List<TestRun> getPreviousRuns(int max) {

        RepositoryService repositoryService = RepositoryServiceHolder.getRepositoryService();
        SearchParameters query = new SearchParameters().setType(Type.valueOf(TestRun.class));

        List<TestRun> allTestRuns = repositoryService.listEntities(query);

        String testSetDefinitionId = this.getTestSetDefinition().getId();

        List<TestRun> allTestRunsWithTheSameTestSetDefinition = new ArrayList<TestRun>();

        for (TestRun testRun : allTestRuns) {
            if (testRun.getTestSetDefinition().getId()
                    .equals(testSetDefinitionId)) {
                allTestRunsWithTheSameTestSetDefinition.add(testRun);
            }
        }

        Collections.sort(allTestRunsWithTheSameTestSetDefinition, new Comparator<TestRun>() {

            public int compare(TestRun r1, TestRun r2) {
                return r2.getStartTime().compareTo(r1.getStartTime());
            }
        });

        List<TestRun> previousTestRuns = new ArrayList<TestRun>();
        Date startTime = this.getStartTime();

        int cnt = 0;
        for (TestRun testRun : allTestRunsWithTheSameTestSetDefinition) {
            // A strict before() excludes this run and any run that started at the same instant.
            // With max of zero or less, the loop stops after the first candidate, which is still
            // added if it started earlier.
            if (testRun.getStartTime().before(startTime)) {
                previousTestRuns.add(testRun);
                cnt++;
            }
            if (cnt >= max) {
                break;
            }
        }

        LOG.debug("I got " + previousTestRuns.size() + " previous runs");
        return previousTestRuns;
    }

    /**
     * Returns its argument so the call can be used as an expression.
     */
    public Set<Store> setUsedStores(Set<Store> stores) {
        this.usedStores = stores;
        return stores;
    }

    public void setEventDispatcher(EventDispatcher eventDispatcher) {
        this.eventDispatcher = eventDispatcher;
    }


    /**
     * Listeners are registered before the start event is sent so that processors see it. Unloading
     * comes after the finish event, so the stores are collected only once every event has been
     * handled.
     */
    public Block plan() {

        Plan plan = getTestSetDefinition().plan();

        return serial("Test run " + getId(), newArrayList(
                steps("Initialize listeners", taskStep(new InitializeListenersStep())),
                steps("Start test run", taskStep(new EventEmittingStep(newStartTestRunEvent()))),
                blockBuilder(plan),
                steps("Finish test run", taskStep(new EventEmittingStep(newFinishTestRunEvent()))),
                steps("Unload listeners", taskStep(new RemoveListenersStep())))).build();
    }



    /**
     * Builds the same tree as plan() but returns the builder, so a caller can nest it in a larger
     * block before building.
     */
    public BlockBuilder planWithoutBuilding() {

        Plan plan = getTestSetDefinition().plan();

        return serial("Test run " + getId(), newArrayList(
                steps("Initialize listeners", taskStep(new InitializeListenersStep())),
                steps("Start test run", taskStep(new EventEmittingStep(newStartTestRunEvent()))),
                blockBuilder(plan),
                steps("Finish test run", taskStep(new EventEmittingStep(newFinishTestRunEvent()))),
                steps("Unload listeners", taskStep(new RemoveListenersStep()))));
    }

    /**
     * Maps the plan tree recursively. A TestPlan becomes one script step, Parallel and Serial
     * plans recurse into their children, a LeadTimePlan becomes a wait step, and any other type
     * throws.
     */
    private BlockBuilder blockBuilder(Plan plan) {
        if (plan instanceof TestPlan) {

            LOG.info("Plan is an instance of TestPlan, its class: " + plan.getClass().getName());
            ((TestPlan) plan).getTestSet();
            return testStep((TestPlan) plan);
        }
        if (plan instanceof ParallelPlan) {
            LOG.info("Plan is an instance of ParallelPlan, its class: " + plan.getClass().getName());
            return parallel("In parallel", blockBuilders(((ParallelPlan) plan).getPlans()));
        }
        if (plan instanceof SerialPlan) {
            LOG.info("Plan is an instance of SerialPlan, its class: " + plan.getClass().getName());
            return serial("In sequence", blockBuilders(((SerialPlan) plan).getPlans()));
        }
        if (plan instanceof LeadTimePlan) {
            LeadTimePlan leadTimePlan = (LeadTimePlan) plan;
            return getLeadTimeBlockBuilder(leadTimePlan.getLeadTime());
        }
        throw new RuntimeException("Unknown plan type: " + plan);
    }

    /**
     * Wraps a single Step in a one-element list of TaskStep, which is the form steps(...) expects.
     */
    protected List<StepState> taskStep(Step step) {
        return newArrayList((StepState) new TaskStep(step));
    }

    private List<BlockBuilder> blockBuilders(List<Plan> plans) {
        List<BlockBuilder> blockList = new LinkedList<BlockBuilder>();
        for (Plan plan : plans) {
            blockList.add(blockBuilder(plan));
        }
        return blockList;
    }

    /**
     * The block is named after the test set definition id, not after the plan's own test set.
     */
    protected BlockBuilder testStep(TestPlan testPlan) {
        return BlockBuilders.steps(String.format("Test run for %s", getTestSetDefinition().getId()),
                getSteps(testPlan));
    }
    
    protected BlockBuilder getLeadTimeBlockBuilder(int secs) {
    	return BlockBuilders.steps(String.format("Wait for other processes to start..."),
    			getWaitStep(secs));
    }

    protected List<StepState> getSteps(TestPlan testPlan) {
        return newArrayList((StepState) new TaskStep(new ScriptExecutionStep(testPlan)));
    }
    
    /**
     * The wait step is used by LeadTimePlan blocks.
     */
    protected List<StepState> getWaitStep(int secs) {
        return newArrayList((StepState) new TaskStep(new WaitStep(secs)));
    }    

    /**
     * The start event carries the callback URI, so getUri() needs a stored uri at plan time. The
     * finish event does not carry it.
     */
    protected Map<String, Object> newStartTestRunEvent() {
        return Event.props("type", "startTestRun",
                ID, this.getTestRunId().toString(),
                TEST_SET_ID, getTestSetDefinition().getId(),
                EVENT_URI, getUri().toString());
    }

    protected Map<String, Object> newFinishTestRunEvent() {
        return Event.props("type", "finishTestRun",
                ID, this.getTestRunId().toString(),
                TEST_SET_ID, getTestSetDefinition().getId());
    }

    /**
     * Sleeps for the given seconds. 1000*secs is an int product, so values above about 2,147,483
     * seconds wrap around.
     */
    protected class WaitStep implements Step {

    	private int secs = 0;
    	public WaitStep(int secs) {
    		this.secs=secs;
    	}
        @Override
        public int getOrder() {
            return 0;
        }

        @Override
        public String getDescription() {
            return "Wait for "+secs+" seconds to allow parallel processes to start up";
        }

        @Override
        public StepExitCode execute(ExecutionContext ctx) throws Exception {
            Thread.sleep(1000*secs);
            return StepExitCode.SUCCESS;
        }
    }    
    
    /**
     * Stores must be collected before unregisterAll, because the handlers are found through
     * getRunSpecificEventHandlers only while they are still registered.
     */
    protected class RemoveListenersStep implements Step {
        @Override
        public int getOrder() {
            return 0;
        }

        @Override
        public String getDescription() {
            return "Deregister event listeners";
        }

        @Override
        public StepExitCode execute(ExecutionContext executionContext) throws Exception {
            collectUsedStoresAndPersistWithTestRun(executionContext);
            eventDispatcher.unregisterAll(getTestRunId());
            return StepExitCode.SUCCESS;
        }

        /**
         * Merges the stores of every EventProcessor into the field, so the run keeps them after
         * unloading and getUsedStores no longer needs live handlers.
         */
        private void collectUsedStoresAndPersistWithTestRun(ExecutionContext executionContext) {
            List<EventHandler> runSpecificEventHandlers = eventDispatcher.getRunSpecificEventHandlers(getTestRunId());
            for (EventHandler eh : runSpecificEventHandlers) {
                if (eh instanceof EventProcessor) {
                    Set<Store> usedStoresInListener = ((EventProcessor) eh).getUsedStores();
                    if (usedStoresInListener != null) {
                        // usedStores is created when still null, since the handler stores are
                        // added into the field's set.
                        if (TestRun.this.usedStores == null) {
                            TestRun.this.usedStores = new HashSet<Store>();
                        }
                        TestRun.this.usedStores.addAll(usedStoresInListener);
                    }
                }
            }
            LOG.info("Found stores for this Test run: " + TestRun.this.usedStores);
        }
    }

    /**
     * Fails when the execution context has no repository. Otherwise it registers every
     * EventProcessor found there under this run id, after resetting its used stores so tracking
     * starts empty. A null search result still succeeds, with nothing registered.
     */
    protected class InitializeListenersStep implements Step {
        @Override
        public StepExitCode execute(ExecutionContext executionContext) throws Exception {

            if (executionContext.getRepository() == null) {
                LOG.error("Repository not set on ExecutionContext. Can not initialize Event processors");
                return StepExitCode.FAIL;
            }

            TestRunId testRunId = getTestRunId();

            Type type = Type.valueOf(EventProcessor.class);
            List<EventProcessor> listeners = executionContext.getRepository().search(type);

            if (listeners != null) {
                LOG.info("I am registering " + listeners.size() + " event processors as handler in eventDispatcher for run " + testRunId.toString());
                for (EventProcessor l : listeners) {
                    l.resetUsedStores();
                    eventDispatcher.registerHandler(testRunId, l);
                }
            }

            return StepExitCode.SUCCESS;
        }

        
        @Override
        public String getDescription() {
            return "Initialize event listeners";
        }

        @Override
        public int getOrder() {
            return 0;
        }
    }


    /**
     * The property map is captured when the plan is built. A new Event is created from it on each
     * execution.
     */
    protected class EventEmittingStep implements Step {

        private final Map<String, Object> properties;

        public EventEmittingStep(Map<String, Object> properties) {
            this.properties = properties;
        }

        public int getOrder() {
            return 0;
        }

        public String getDescription() {
            return String.format("Send '%s' event", properties.get("type"));
        }

        public StepExitCode execute(ExecutionContext executionContext) throws Exception {

            eventDispatcher.notify(getTestRunId(), new Event(properties));
            return StepExitCode.SUCCESS;
        }
    }

    /**
     * Puts the test set, command line, repository and dispatcher into engine scope, then runs this
     * configuration item's script with them.
     */
    public class ScriptExecutionStep implements Step {

        private TestPlan testPlan;

        public ScriptExecutionStep(TestPlan testPlan) {
            this.testPlan = testPlan;
        }

        public int getOrder() {
            return 0;
        }

        public String getDescription() {
            return String.format("Executing Test set '%s' on local environment", getTestSetDefinition().getId());
        }

        public StepExitCode execute(ExecutionContext executionContext) throws Exception {
            ScriptContext context = getScriptContext();
            context.setAttribute("testSet", testPlan.getTestSet(), ScriptContext.ENGINE_SCOPE);
            context.setAttribute("commandLine", testPlan.getCommandLine(), ScriptContext.ENGINE_SCOPE);
            context.setAttribute("repository", executionContext.getRepository(), ScriptContext.ENGINE_SCOPE);
            context.setAttribute("eventDispatcher", eventDispatcher, ScriptContext.ENGINE_SCOPE);
            
            try {
                Object exitCode = TestRun.this.execute(context);
                // Because && binds tighter than ||, a null return or a number whose int value is 0
                // means SUCCESS. A return of 1 or "ok" falls through to FAIL.
                if (exitCode == null || exitCode instanceof Number && ((Number) exitCode).intValue() == 0) {
                    return StepExitCode.SUCCESS;
                }

            } catch (FileNotFoundException e) {
                LOG.error("Could not find script.");
            } catch (ScriptExecutionException e) {
                LOG.error("Could not perform script.", e);
            } catch (Throwable t) {
                LOG.error("Could not perform script.", t);
            }
            return StepExitCode.FAIL;
        }
    }

    /**
     * Key/value holder produced by parseKV.
     */
    public class Pair {
        private String key;
        private Object value;

        public Pair(String key, Object value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }
    }

}
