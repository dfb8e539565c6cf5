package one.log.appender.aggregate;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stores durations in nanoseconds exactly as given, without the division to milliseconds that the
 * superclass does.
 */
public final class NanoAggregationCollector extends AggregationCollector {

    public NanoAggregationCollector(Object[] groups, long time) {
        super(groups, time);
    }

    public void success(long time) {
        calls.incrementAndGet();
        durations.getAndAdd(time);
        if (time > maxDuration.get()) {
            maxDuration.set(time);
        }
        if (time < minDuration.get()) {
            minDuration.set(time);
        }
    }

    /**
     * time is the total over count calls, and min and max use time / count. For example, 900 ns
     * over 3 calls records 300. A count of zero or less is ignored.
     */
    public void success(long time, int count) {
        if (count > 0) {
            calls.addAndGet(count);
            durations.getAndAdd(time);
            if (time / count > maxDuration.get()) {
                maxDuration.set(time / count);
            }
            if (time / count < minDuration.get()) {
                minDuration.set(time / count);
            }
        }
    }

    protected Object clone() throws CloneNotSupportedException {
        NanoAggregationCollector clone = (NanoAggregationCollector) super.clone();
        clone.calls = new AtomicInteger(calls.get());
        clone.durations = new AtomicLong(durations.get());
        clone.minDuration = new AtomicLong(minDuration.get());
        clone.maxDuration = new AtomicLong(maxDuration.get());
        clone.failures = new AtomicInteger(failures.get());
        clone.calls = new AtomicInteger(timeouts.get());
        return clone;
    }
}
