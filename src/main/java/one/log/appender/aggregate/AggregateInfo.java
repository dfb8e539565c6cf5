/*
 * A serializable record of one group's totals for one period; it is the message object the
 * aggregate appenders log, and toString renders it as one comma-separated line.
 */
package one.log.appender.aggregate;

import java.io.Serializable;
import java.util.Date;

public final class AggregateInfo implements Serializable {

	private static final long serialVersionUID = -268158023994148908L;

	private final String aggregationId;
	/**
	 * Start of the period as epoch milliseconds, taken from the collector.
	 */
	private final long time;
	/**
	 * The array is stored as passed, not copied.
	 */
	private final Object[] groups;

	private final int calls;
	/**
	 * Milliseconds when built from AggregationCollector, nanoseconds when built from
	 * NanoAggregationCollector.
	 */
	private final long durationAvg;
	private final long durationMin;
	private final long durationMax;
	
	private final int failures;
	private final int timeouts;

	public AggregateInfo(String aggregationId, long time, Object[] groups,
            int calls, long durationAvg, long durationMin, long durationMax,
            int failures, int timeouts) {
        this.aggregationId = aggregationId;
        this.time = time;
        this.groups = groups;
        this.calls = calls;
        this.durationAvg = durationAvg;
        this.durationMin = durationMin;
        this.durationMax = durationMax;
        this.failures = failures;
        this.timeouts = timeouts;
    }

    public String getAggregationId() {
        return aggregationId;
    }

    public long getTime() {
		return time;
	}

    public Object[] getGroups() {
		return groups;
	}

	public int getCalls() {
		return calls;
	}

	public long getDurationAvg() {
		return durationAvg;
	}

    public long getDurationMin() {
        return durationMin;
    }

    public long getDurationMax() {
        return durationMax;
    }

    public int getFailures() {
		return failures;
	}

	public int getTimeouts() {
		return timeouts;
	}

	/**
	 * Example: an id, the period start as a Date, the groups, then "calls: 3, durationAvg: 12,
	 * durationMin: 5, durationMax: 20, failures: 1, timeouts: 0".
	 */
	public String toString() {
		StringBuilder str = new StringBuilder(64);
		str.append(aggregationId).append(", ").append(new Date(time));
        for (Object group : groups) {
            str.append(", ").append(group);
        }
		str.append(", calls: ").append(calls);
		str.append(", durationAvg: ").append(durationAvg);
		str.append(", durationMin: ").append(durationMin);
		str.append(", durationMax: ").append(durationMax);
		str.append(", failures: ").append(failures);
		str.append(", timeouts: ").append(timeouts);
		return str.toString();
	}
}
