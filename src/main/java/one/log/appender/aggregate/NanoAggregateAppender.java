/*
 * Aggregate appender whose collectors keep durations in nanoseconds instead of milliseconds.
 */
package one.log.appender.aggregate;

public class NanoAggregateAppender extends AggregateAppender {

    protected AggregationCollector initializeAggregationCollector(Object[] groups, long time) {
        return new NanoAggregationCollector(groups, time);
    }

}
