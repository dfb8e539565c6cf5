/*
 * Lock-free counters for one group during one period. Appending threads update the atomics
 * concurrently; the switcher reads them, then calls reset with the next period's start. Durations
 * are kept in milliseconds.
 */
package one.log.appender.aggregate;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class AggregationCollector implements Cloneable {

	final Object[] groups;
	/**
	 * Start of the period in epoch milliseconds; reset replaces it.
	 */
	long time;

    AtomicInteger calls = new AtomicInteger();
    AtomicLong durations = new AtomicLong();
    /**
     * Starts at Long.MAX_VALUE so the first sample always becomes the minimum. getMinDuration
     * reports an unset minimum as 0.
     */
    AtomicLong minDuration = new AtomicLong(Long.MAX_VALUE);
    AtomicLong maxDuration = new AtomicLong();
    AtomicInteger failures = new AtomicInteger();
    AtomicInteger timeouts = new AtomicInteger();

    public AggregationCollector(Object[] groups, long time) {
        this.groups = groups;
        this.time = time;
    }

    public Object[] getGroups() {
        return groups;
    }

    public long getTime() {
		return time;
	}
	
	// time is given in nanoseconds and stored in milliseconds
	public void success(long time) {
        // Integer division truncates: 1,999,999 ns counts as 1 ms.
        long milisec = time / 1000000;
        calls.incrementAndGet();
        durations.getAndAdd(milisec);
        maxDuration.accumulateAndGet(milisec, Math::max);
        minDuration.accumulateAndGet(milisec, Math::min);
    }

	/**
	 * The total time is added once, the call count by count, and min and max use the mean per
	 * call. Example: 30 ms over 3 calls adds 30 to durations and 3 to calls, and offers 10 as the
	 * min and max candidate. A count of 0 or less records nothing.
	 */
	public void success(long time, int count) {
		if (count > 0) {
			long milisec = time / 1000000;
			calls.addAndGet(count);
			durations.getAndAdd(milisec);
			maxDuration.accumulateAndGet(milisec / count, Math::max);
			minDuration.accumulateAndGet(milisec / count, Math::min);
		}
	}

	public void failure(boolean timeout) {
		failures.incrementAndGet();
		if (timeout) {
			timeouts.incrementAndGet();
		}
	}

	public void failure(boolean timeout, int count) {
		failures.addAndGet(count);
		if (timeout) {
			timeouts.addAndGet(count);
		}
	}

	public int getCalls() {
		return calls.get();
	}

	public int getFailures() {
		return failures.get();
	}

	public int getTimeouts() {
		return timeouts.get();
	}

	/**
	 * Integer mean, 0 when there are no calls. Example: 25 ms over 2 calls gives 12.
	 */
	public long getCallsAvg() {
		int c = calls.get();
		return (c == 0) ? 0 : durations.get() / c;
	}

	public long getMinDuration() {
		long min = minDuration.get();
		return (min < Long.MAX_VALUE) ? min : 0;
	}

	public long getMaxDuration() {
		return maxDuration.get();
	}
	
	public void reset(long time) {
		this.time = time;
		calls.set(0);
		durations.set(0);
		minDuration.set(Long.MAX_VALUE);
		maxDuration.set(0);
		failures.set(0);
		timeouts.set(0);
	}

    /**
     * Gives the copy its own atomics, holding the current values, so its counters change
     * independently of this one. The groups array stays shared.
     */
    protected Object clone() throws CloneNotSupportedException {
        AggregationCollector clone = (AggregationCollector) super.clone();
        clone.calls = new AtomicInteger(calls.get());
        clone.durations = new AtomicLong(durations.get());
        clone.minDuration = new AtomicLong(minDuration.get());
        clone.maxDuration = new AtomicLong(maxDuration.get());
        clone.failures = new AtomicInteger(failures.get());
        clone.timeouts = new AtomicInteger(timeouts.get());
        return clone;
    }

}
