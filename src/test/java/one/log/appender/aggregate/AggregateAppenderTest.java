/*
 * Tests AggregateAppender and its nano and top variants. Events logged under a source logger feed
 * the appender, and close or switchPopulation makes it log one AggregateInfo per group to an
 * output logger, whose Recorder keeps them. Recorder.on makes that output logger non-additive, so
 * reports logged to a child such as agg.out never flow back into the appender on agg.
 */
package one.log.appender.aggregate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import one.log.Recorder;
import one.log.event.OperationLogEvent;

import org.apache.log4j.Logger;
import org.junit.Test;

public class AggregateAppenderTest {

    /**
     * The source logger stays additive, so events logged to a child such as grp.app also reach an
     * appender on grp.
     */
    private static <T extends AggregateAppender> T attach(T appender, String loggerName, String outName) {
        appender.setAggregation("agg");
        appender.setLogger(outName);
        appender.setPeriod(60);
        Logger.getLogger(loggerName).addAppender(appender);
        return appender;
    }

    private static OperationLogEvent op(String operation, Object... parameters) {
        return new OperationLogEvent(true, 1000000L, false, operation, parameters);
    }

    private static AggregateInfo find(List<Object> reports, Object... groups) {
        for (Object report : reports) {
            if (Arrays.equals(((AggregateInfo) report).getGroups(), groups)) {
                return (AggregateInfo) report;
            }
        }
        throw new AssertionError("No report of " + Arrays.toString(groups) + " in " + reports);
    }

    private static void assertCounts(AggregateInfo info, long... expected) {
        assertArrayEquals(info.toString(), expected, new long[] {info.getCalls(), info.getDurationAvg(),
                info.getDurationMin(), info.getDurationMax(), info.getFailures(), info.getTimeouts()});
    }

    @Test
    public void closeReportsCountsPerGroup() {
        Recorder out = Recorder.on("agg.out");
        AggregateAppender appender = attach(new AggregateAppender(), "agg", "agg.out");
        Logger log = Logger.getLogger("agg");
        log.info(new OperationLogEvent(true, 10000000L, false, "save"));
        log.info(new OperationLogEvent(true, 30000000L, false, "save"));
        log.info(new OperationLogEvent(false, 0, false, "save"));
        log.info(new OperationLogEvent(false, 0, true, "save"));
        log.info(new OperationLogEvent(true, 5000000L, false, "load"));
        log.info("plain message");
        log.error("failed", new IllegalStateException());

        appender.close();

        assertEquals(3, out.messages.size());
        // Successes of 10 and 30 ms give 2 calls, average 20, minimum 10 and maximum 30; both
        // failures count as failures, and the timed-out one also counts as a timeout.
        assertCounts(find(out.messages, "agg", "save"), 2, 20, 10, 30, 2, 1);
        assertCounts(find(out.messages, "agg", "load"), 1, 5, 5, 5, 0, 0);
        // The plain message and the error with an exception share a group whose operation is null,
        // and together they give one call and one failure.
        assertCounts(find(out.messages, "agg", null), 1, 0, 0, 0, 1, 0);
    }

    @Test
    public void groupingDropsTrailingFalseEntriesAndCutsTheLoggerName() {
        Recorder byParameter = Recorder.on("grp.param");
        Recorder byLogger = Recorder.on("grp.logger");
        AggregateAppender first = attach(new AggregateAppender(), "grp", "grp.param");
        first.setGrouping("true, false, TRUE, false");
        // grp.app is cut to app, and grp, shorter than 4 characters, to the empty string; the
        // operation and the second parameter are not grouped, so a/p1/x and b/p1/y merge into 2
        // calls, and the trailing false leaves three groups.
        first.setGroup0CutFirst(4);
        AggregateAppender second = attach(new AggregateAppender(), "grp.app", "grp.logger");
        // Dropping its trailing false entries leaves only the logger name, and the event logged to
        // the parent grp never reaches this appender.
        second.setGrouping("true,false,false");
        Logger log = Logger.getLogger("grp.app");
        log.info(op("a", "p1", "x"));
        log.info(op("b", "p1", "y"));
        log.info(op("a", "p2"));
        Logger.getLogger("grp").info(op("a", "p1"));

        first.switchPopulation();
        second.switchPopulation();

        assertEquals(3, byParameter.messages.size());
        assertEquals(2, find(byParameter.messages, "app", null, "p1").getCalls());
        assertEquals(1, find(byParameter.messages, "app", null, "p2").getCalls());
        assertEquals(1, find(byParameter.messages, "", null, "p1").getCalls());
        assertEquals(1, byLogger.messages.size());
        assertEquals(3, find(byLogger.messages, "grp.app").getCalls());
    }

    @Test
    public void skipZerosDropsAGroupIdleForAWholePeriod() {
        Recorder out = Recorder.on("zero.out");
        AggregateAppender appender = attach(new AggregateAppender(), "zero", "zero.out");
        appender.setSkipZeros(true);
        Logger.getLogger("zero").info(op("a"));

        // The first switch reports a; the next two periods see no event and, with skipZeros,
        // report nothing.
        appender.switchPopulation();
        appender.switchPopulation();
        appender.switchPopulation();
        assertEquals(1, out.messages.size());

        Logger.getLogger("zero").info(op("a"));
        appender.switchPopulation();
        assertEquals(2, out.messages.size());
    }

    @Test
    public void tooManyGroupsStopTheAppender() {
        Recorder out = Recorder.on("overflow.out");
        AggregateAppender appender = attach(new AggregateAppender(), "overflow", "overflow.out");
        appender.setCountThreshold(1);
        Logger log = Logger.getLogger("overflow");
        log.info(op("a"));
        log.info(op("b"));
        // Two groups in one period exceed the threshold of one, and the test expects no report
        // from then on.
        appender.switchPopulation();

        log.info(op("a"));
        appender.switchPopulation();
        appender.switchPopulation();
        assertEquals(0, out.messages.size());
    }

    @Test
    public void nanoAggregateKeepsNanosecondsAndThePerCallShare() throws Exception {
        Recorder out = Recorder.on("nano.out");
        AggregateAppender appender = attach(new NanoAggregateAppender(), "nano", "nano.out");
        Logger.getLogger("nano").info(new OperationLogEvent(true, 900L, 3, false, "op"));
        Logger.getLogger("nano").info(new OperationLogEvent(true, 600L, false, "op"));

        appender.switchPopulation();

        // The first event stands for 3 calls of 900 / 3 = 300 ns, so 4 calls make 1500 ns: average
        // 375, minimum 300 and maximum 600, all kept in nanoseconds.
        assertCounts(find(out.messages, "nano", "op"), 4, 375, 300, 600, 0, 0);

        NanoAggregationCollector collector = new NanoAggregationCollector(new Object[] {"nano"}, 0);
        collector.success(600L);
        collector.failure(true, 2);
        // The clone keeps 1 call and the 2 timeouts of failure(true, 2); the later failure on the
        // original does not reach it.
        NanoAggregationCollector copy = (NanoAggregationCollector) collector.clone();
        collector.failure(true);
        assertEquals(1, copy.getCalls());
        assertEquals(2, copy.getTimeouts());
    }

    @Test
    public void topAggregateKeepsTheBusiestAndSumsTheRestAsOther() {
        Recorder out = Recorder.on("top.out");
        TopAggregateAppender appender = attach(new TopAggregateAppender(), "top", "top.out");
        appender.setTop(2);
        Logger log = Logger.getLogger("top");
        for (String operation : new String[] {"a", "b", "a", "c", "a", "b", "d"}) {
            log.info(op(operation));
        }

        appender.switchPopulation();

        assertEquals(3, out.messages.size());
        assertEquals(3, find(out.messages, "top", "a").getCalls());
        assertEquals(2, find(out.messages, "top", "b").getCalls());
        // With top 2, a (3 calls) and b (2) are kept, and c and d are summed into an OTHER group
        // of 2 calls.
        assertEquals(2, find(out.messages, "top", "OTHER").getCalls());
    }
}
