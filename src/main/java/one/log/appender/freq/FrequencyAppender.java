/*
 * Counts how often each numeric event key is logged and, at each clock-aligned period boundary,
 * writes the most frequent keys with their counts to a configured logger. append pulls a long key
 * from the message and registers it in a FrequencyCollector. The collector is created lazily on
 * first use, which also starts a daemon switcher thread. That thread sleeps until the next
 * boundary, waking early whenever the collector fills so it can prune low-count keys via
 * switchGeneration; at the boundary, logState reports the top keys and resets the collector. close
 * only sets the flag the switcher polls.
 */
package one.log.appender.freq;

import java.util.Calendar;

import one.log.event.MessagesLogEvent;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.LoggingEvent;

public class FrequencyAppender extends AppenderSkeleton {
    private static final int DEFAULT_PERIOD = 5;
    private static final float DEFAULT_AVG_FACTOR = 1.0f;
    private static final int DEFAULT_MAX_REGISTRATION = 150000;
    private static final int DEFAULT_TOP_COUNT = 100;

    /**
     * Created once under initializeLock; volatile so the unlocked first check in getCollector sees
     * a fully built collector.
     */
    private volatile FrequencyCollector collector = null;
    private int maxRegisteration = DEFAULT_MAX_REGISTRATION;
    private float averageFactor = DEFAULT_AVG_FACTOR;
    private int topCount = DEFAULT_TOP_COUNT;
    
    private String aggregation = null;
    private Logger logger = null;
    private Logger debugLogger = null;
    private int period = DEFAULT_PERIOD;
    
    private final Object initializeLock = new Object();
    private volatile boolean stop = false;
    /**
     * Started from getCollector at the moment the collector is created, so it never runs without
     * one.
     */
    private final Thread switcher = new Thread(new SchedulerSwitchPopulation());

    public FrequencyAppender() {
        switcher.setName("Manager for switching freq aggregate population");
        switcher.setDaemon(true);
    }
    
    public void setAggregation(String aggregation) {
        this.aggregation = aggregation;
    }

    public void setLogger(String loggerName) {
        logger = Logger.getLogger(loggerName);
    }
    
    public void setDebugLogger(String loggerName) {
        debugLogger = Logger.getLogger(loggerName);
    }
    
    public void setPeriod(int period) {
        this.period = period;
    }
    
    public void setMaxRegisteration(int maxRegisteration){
        this.maxRegisteration = maxRegisteration;
    }
    
    public void setAverageFactor(String averageFactor){
        // Parsed with Float.parseFloat, so a non-numeric value throws NumberFormatException.
        this.averageFactor = Float.parseFloat(averageFactor);
    }
    
    public void setTopCount(int topCount){
        this.topCount = topCount;
    }
    
    private FrequencyCollector getCollector() {
        // Double-checked: only the first caller inside the lock creates the collector and starts
        // the thread; later callers return early.
        if (collector == null) {
            synchronized (initializeLock) {
                if (collector != null) {
                    return collector;
                }
                collector = new FrequencyCollector(maxRegisteration);
                switcher.start();
            }

            if (debugLogger != null) {
                debugLogger.info("Init frequency collector, aggregation: " + aggregation + ", period: " + period + ", max registration event: " + maxRegisteration
                        + ", averageFactor: " + averageFactor + ", top count: " + topCount);
            }
        }
        return collector;
    }

    @Override
    public boolean requiresLayout() {
        return false;
    }

    @Override
    public void close() {
        stop = true;
    }

    @Override
    protected void append(LoggingEvent loggingEvent) {
        // Nothing is counted unless a logger is configured with INFO enabled, since the results
        // could not be reported.
        if (logger == null || !logger.isInfoEnabled()) {
            return;
        }
        
        Object event = loggingEvent.getMessage();
        if (event instanceof Number) {
            appendNumber((Number)event);
        } else if (event instanceof MessagesLogEvent) {
            // Only the first element of a message array is taken as the key, and only if it is a
            // Number.
            Object eventId = ((MessagesLogEvent)event).getMessages()[0];
            if (eventId instanceof Number) {
                appendNumber((Number)eventId);
            }
        }
    }

    private void appendNumber(Number number) {
        long key = number.longValue();
        // Key 0 marks an empty slot in the collector's tables, so it cannot be counted.
        if (key == 0) {
            if (debugLogger != null) {
                debugLogger.debug("Not support 0 key!");
            }
            return;
        }
        getCollector().registerEvent(key);
    }

    private class SchedulerSwitchPopulation implements Runnable {

        @Override
        public void run() {
            while (!stop) {
                try {
                    // Example: with period 5 at 10:17:42, the next boundary is 10:20:00 plus 100
                    // ms.
                    long nextTime = 100 + getNextRoundDate().getTimeInMillis();
                    long waiting;
                    // Each wait ends on timeout or when registerEvent signals a full table; a full
                    // table is pruned and the wait resumes for the remaining time.
                    while ((waiting = nextTime - System.currentTimeMillis()) > 0) {
                        collector.waitFull(waiting);
                        if (stop) {
                            return;
                        }
                        if (collector.isFull()) {
                            collector.switchGeneration(averageFactor, debugLogger);
                        }
                    }
                    logState();
                } catch (Throwable e) {
                    LogLog.error("Error while switch population", e);
                }
            }
        }
    }
    
    private Calendar getPrevRoundDate() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        int minutes = cal.get(Calendar.MINUTE);
        // Integer division floors the minutes to a multiple of period, e.g. minute 17 with period
        // 5 gives 15.
        int roundMinutes = period * (minutes / period);
        cal.set(Calendar.MINUTE, roundMinutes);
        return cal;
    }
    
    private Calendar getNextRoundDate() {
        Calendar cal = getPrevRoundDate();
        cal.add(Calendar.MINUTE, period);
        return cal; 
    }
    
    public void logState() {
        final long[] keys = new long[topCount];
        final int[] counts = new int[topCount];
        // Keeps keys and counts sorted by descending count in fixed arrays of size topCount, with
        // key 0 marking an unused slot.
        collector.visit(new FrequencyCollector.CollectorVisitor() {

            @Override
            public void visit(long key, int registerCount) {
                // When every slot is used, a count lower than the smallest kept one cannot enter.
                if (keys[keys.length - 1] != 0) { // full;
                    if (counts[keys.length - 1] > registerCount) {
                        return;
                    }
                }
                for (int i = 0; i < keys.length; i++) {
                    if (keys[i] == 0) {
                        keys[i] = key;
                        counts[i] = registerCount;
                        return;
                    }
                    if (counts[i] < registerCount) {
                        // Shifts entries from i one place to the right, dropping the last; e.g.
                        // counts 9,5,2 and a new 6 become 9,6,5. Ties go after existing equal
                        // counts.
                        int countCopy = topCount - i - 1;
                        if(countCopy > 0){
                        System.arraycopy(keys, i, keys, i + 1, countCopy);
                        System.arraycopy(counts, i, counts, i + 1, countCopy);
                        }
                        keys[i] = key;
                        counts[i] = registerCount;
                        return;
                    }
                }
            }
        });
        
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] != 0) {
                logger.info(new MessagesLogEvent(aggregation, keys[i], counts[i]));
            }
        }

        // Switches to the other generation, cleared, so the next period starts counting from zero.
        collector.reset();
    }
}
