/*
 * JUnit rule that records the log events of one named logback logger while a test runs and checks
 * them afterwards. During the test body, tests register expectations with containsMessageWith,
 * doesntContainMessageWith or assertThatEvents. The rule attaches a list appender before the test,
 * detaches it afterwards, and asserts each registered matcher against the captured events.
 * Expectations live in a static list, so all instances share them and the list is emptied after
 * each check.
 */
package com.torrotro.deployit.test.support;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.util.ArrayList;
import java.util.List;

import org.hamcrest.CoreMatchers;
import org.hamcrest.Matcher;
import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.slf4j.LoggerFactory;

public class LogbackEventsCapture implements TestRule {
    /**
     * Static, so every instance of the rule adds to and clears the same list.
     */
    private static List<Matcher<Iterable<? super ILoggingEvent>>> matchers = new ArrayList<Matcher<Iterable<? super ILoggingEvent>>>();
    private String loggerName;
    private Level level;
    private boolean debug;


    /**
     * Captures at TRACE level without dumping events.
     */
    public LogbackEventsCapture(String loggerName) {
        this(loggerName, Level.TRACE, false);
    }

    public LogbackEventsCapture(String loggerName, Level level) {
        this(loggerName, level, false);
    }

    public LogbackEventsCapture(String loggerName, Level level, boolean debug) {
        this.loggerName = loggerName;
        this.level = level;
        this.debug = debug;
    }

    /**
     * Checks the message property, which for logback events is the message pattern before
     * arguments are filled in. Text that comes only from arguments is therefore not found.
     */
    public void containsMessageWith(String expectedMsg) {
        assertThatEvents(Matchers.hasItem(Matchers.hasProperty("message", CoreMatchers.containsString(expectedMsg))));
    }

    public void doesntContainMessageWith(String rawMsg) {
        assertThatEvents(CoreMatchers.not(Matchers.hasItem(Matchers.hasProperty("message", CoreMatchers.containsString(rawMsg)))));
    }

    /**
     * Only records the matcher; it is evaluated after the test finishes.
     */
    public void assertThatEvents(Matcher<Iterable<? super ILoggingEvent>> matcher) {
        matchers.add(matcher);
    }

    @Override
    public Statement apply(final Statement base, final Description description) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                ListAppender<ILoggingEvent> appender = new ListAppender<ILoggingEvent>();
                Logger scriptsLogger = (Logger) LoggerFactory.getLogger(loggerName);
                // Sets the logger to the rule's level, so events at that level and above reach the
                // appender.
                scriptsLogger.setLevel(level);
                scriptsLogger.addAppender(appender);
                appender.start();

                try {
                    base.evaluate();
                } finally {
                    scriptsLogger.detachAppender(appender);
                    appender.stop();

                    List<ILoggingEvent> events = appender.list;

                    // Without registered matchers, the captured events are discarded unchecked.
                    // The first failing matcher ends the loop with an assertion error, and the
                    // inner finally still empties the matchers and events so they do not carry
                    // into the next test.
                    if (!matchers.isEmpty()) {
                        if (LogbackEventsCapture.this.debug) {
                            dumpEvents(events);
                        }
                        try {
                            for (Matcher<Iterable<? super ILoggingEvent>> matcher : matchers) {
                                MatcherAssert.assertThat(events, matcher);
                            }
                        } finally {
                            matchers.clear();
                            appender.stop();
                            events.clear();
                        }
                    }
                }
            }

            // Before the matchers run, prints the level and message of each event to standard
            // error, one per line.
            private void dumpEvents(List<ILoggingEvent> events) {
                StringBuilder sb = new StringBuilder();
                String NL = System.getProperty("line.separator");
                for (ILoggingEvent event : events) {
                    sb.append(event.getLevel()).append(":").append(event.getMessage()).append(NL);
                }
                System.err.print(sb.toString());
            }
        };
    }

}
