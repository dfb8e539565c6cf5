/*
 * Tests IntensiveLoggerFilter and RepetitiveMessageFilter by adding them to a Recorder and
 * comparing the messages it kept.
 */
package one.log.filter;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import one.log.Recorder;

import org.apache.log4j.Logger;
import org.junit.Test;

public class FiltersTest {

    @Test
    public void intensiveLoggingIsDeniedHandedToFailoverAndReportedLater() throws Exception {
        Recorder failover = new Recorder();
        failover.setName("failover");
        // The failover recorder sits on the root logger, but intense is made non-additive below,
        // so it only gets what the filter hands it; the finally block removes it for later tests.
        Logger.getRootLogger().addAppender(failover);
        Recorder out = Recorder.on("intense");
        IntensiveLoggerFilter filter = new IntensiveLoggerFilter();
        filter.setQueueSize(2);
        filter.setMaxSpeed(10);
        filter.setFailoverAppender("failover");
        out.addFilter(filter);
        Logger log = Logger.getLogger("intense");
        try {
            log.info("1");
            log.info("2");
            log.info("3");
            Thread.sleep(500);
            log.info("4");
        } finally {
            Logger.getRootLogger().removeAppender(failover);
        }

        // With a queue of 2, the third message is denied and handed to failover; after the 500 ms
        // pause, 4 passes, preceded by a count of the dropped messages.
        assertEquals(Arrays.asList("1", "2", "1 messages were dropped by IntensiveLoggerFilter", "4"), out.messages);
        assertEquals(Arrays.asList("3"), failover.messages);
    }

    @Test
    public void anUnwatchedCategoryPastMaxCategoriesResetsTheOthers() {
        Recorder out = Recorder.on("cat.a");
        Logger.getLogger("cat.b").setAdditivity(false);
        Logger.getLogger("cat.b").addAppender(out);
        IntensiveLoggerFilter filter = new IntensiveLoggerFilter();
        filter.setQueueSize(1);
        filter.setMaxSpeed(1);
        filter.setMaxCategories(1);
        out.addFilter(filter);

        Logger.getLogger("cat.a").info("a1");
        Logger.getLogger("cat.a").info("a2");
        Logger.getLogger("cat.b").info("b1");
        Logger.getLogger("cat.a").info("a3");

        // a2 exceeds the limit of one and is dropped; b1, from a category past maxCategories, gets
        // through, and afterwards a3 does too.
        assertEquals(Arrays.asList("a1", "b1", "a3"), out.messages);
    }

    @Test
    public void repeatedErrorsAreDeniedUntilTheThresholdResets() {
        Recorder out = Recorder.on("repeat");
        RepetitiveMessageFilter filter = new RepetitiveMessageFilter();
        filter.setMessageThreshold(2);
        out.addFilter(filter);
        Logger log = Logger.getLogger("repeat");

        log.error("a");
        log.error("a");
        log.warn("a");
        log.error("b");
        log.error("c");
        log.error("a");
        log.error(null, new IllegalStateException());
        log.error(null, new IllegalStateException());

        // Of the three a events before b, only two pass; a later a passes again; and of the two
        // null-message errors, only one passes.
        assertEquals(Arrays.asList("a", "a", "b", "c", "a", null), out.messages);
    }
}
