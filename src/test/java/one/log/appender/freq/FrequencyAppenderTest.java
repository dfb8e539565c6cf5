/*
 * Tests FrequencyAppender. Long messages, and MessagesLogEvents with a numeric first value, are
 * counted per key, and logState logs the most frequent keys to the output logger as
 * MessagesLogEvents of aggregation name, key and count, most frequent first. A background thread,
 * the switcher, thins the key table once it fills.
 */
package one.log.appender.freq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import one.log.Recorder;
import one.log.event.MessagesLogEvent;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Test;

public class FrequencyAppenderTest {

    private static FrequencyAppender attach(String loggerName, int topCount) {
        FrequencyAppender appender = new FrequencyAppender();
        appender.setAggregation("freq");
        appender.setLogger(loggerName + ".out");
        appender.setPeriod(60);
        appender.setTopCount(topCount);
        Logger.getLogger(loggerName).addAppender(appender);
        return appender;
    }

    private static void assertReport(Object report, long key, int count) {
        // The arrays are compared with equals, so the key must be a Long and the count an Integer.
        assertArrayEquals(new Object[] {"freq", key, count}, ((MessagesLogEvent) report).getMessages());
    }

    @Test
    public void logsTheMostFrequentNonzeroKeys() {
        Recorder out = Recorder.on("freq.out");
        FrequencyAppender appender = attach("freq", 2);
        Logger log = Logger.getLogger("freq");
        for (long key : new long[] {7, 5, 7, 0, 0, 7, 5, 0, 0, 0, 7}) {
            log.info(key);
        }
        for (int i = 0; i < 3; i++) {
            log.info(new MessagesLogEvent(9, "details"));
            log.info(new MessagesLogEvent("5"));
        }

        // Key 0, logged five times, is not reported. The three MessagesLogEvent("5") events do not
        // add to key 5, or its count of 5 would outrank 7.
        appender.logState();

        assertEquals(2, out.messages.size());
        assertReport(out.messages.get(0), 7, 4);
        assertReport(out.messages.get(1), 9, 3);
    }

    @Test(timeout = 10000)
    public void aFullTableIsThinnedByTheAverageFactor() throws Exception {
        Recorder out = Recorder.on("thin.out");
        Recorder debug = Recorder.on("thin.debug");
        Logger.getLogger("thin.debug").setLevel(Level.DEBUG);
        FrequencyAppender appender = attach("thin", 10);
        appender.setMaxRegisteration(4);
        appender.setAverageFactor("1.5");
        appender.setDebugLogger("thin.debug");
        Logger log = Logger.getLogger("thin");
        log.info(1);
        // The switcher starts on the first key; once it waits, only the dropped key 8 wakes it.
        Field field = FrequencyAppender.class.getDeclaredField("switcher");
        field.setAccessible(true);
        Thread switcher = (Thread) field.get(appender);
        while (switcher.getState() != Thread.State.TIMED_WAITING) {
            Thread.sleep(10);
        }
        // 7 keys fill a table of 8 slots; key k is counted k times, 28 in all.
        for (int key = 2; key <= 7; key++) {
            for (int i = 0; i < key; i++) {
                log.info(key);
            }
        }
        log.info(8);

        // Keys counted more than 28 / 8 * 1.5 = 5.25 times stay.
        while (!debug.messages.contains("Switch generation, oldSize: 7, avgCount: 5.25, newSize: 2")) {
            Thread.sleep(10);
        }
        appender.logState();

        // Although topCount is 10, only keys 6 and 7 survived the thinning.
        assertEquals(2, out.messages.size());
        assertReport(out.messages.get(0), 7, 7);
        assertReport(out.messages.get(1), 6, 6);
    }
}
