/*
 * A collector that stores durations exactly as passed, without dividing by 1,000,000. The base
 * getters therefore report average, minimum and maximum in nanoseconds.
 */
package one.log.appender.aggregate;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class NanoAggregationCollector extends AggregationCollector {

    public NanoAggregationCollector(Object[] groups, long time) {
        super(groups, time);
    }

    public void success(long time) {
        calls.incrementAndGet();
        durations.getAndAdd(time);
        maxDuration.accumulateAndGet(time, Math::max);
        minDuration.accumulateAndGet(time, Math::min);
    }

    /**
     * Example: 3 calls taking 3,000,000 ns in total add 3,000,000 to durations and offer 1,000,000
     * as the min and max candidate. A count of 0 or less is ignored.
     */
    public void success(long time, int count) {
        if (count > 0) {
            calls.addAndGet(count);
            durations.getAndAdd(time);
            maxDuration.accumulateAndGet(time / count, Math::max);
            minDuration.accumulateAndGet(time / count, Math::min);
        }
    }

    protected Object clone() throws CloneNotSupportedException {
        NanoAggregationCollector clone = (NanoAggregationCollector) super.clone();
        clone.calls = new AtomicInteger(calls.get());
        clone.durations = new AtomicLong(durations.get());
        clone.minDuration = new AtomicLong(minDuration.get());
        clone.maxDuration = new AtomicLong(maxDuration.get());
        clone.failures = new AtomicInteger(failures.get());
        clone.timeouts = new AtomicInteger(timeouts.get());
        return clone;
    }
}
