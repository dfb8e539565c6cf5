/*
 * A batch form of log4j's skeleton appender. doAppend drops events that are below the threshold or
 * are denied by the filter chain. It then passes the events that remain, as one array, to the
 * subclass's append. The method is synchronized, so concurrent batches on one instance are handled
 * one at a time.
 */
package one.log.appender;

import java.util.Arrays;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;

public abstract class BatchAppenderSkeleton extends AppenderSkeleton implements BatchAppender {

	public BatchAppenderSkeleton() {
		;
	}

    protected abstract void append(LoggingEvent[] event);

	public synchronized void doAppend(LoggingEvent[] events) {

        if(closed) {
            LogLog.error("Attempted to append to closed appender named ["+name+"].");
            return;
        }

        // the input array is reused until the first rejected event, then accepted events are compacted into a copy
        LoggingEvent[] result = events;
        int size = 0;
        for (LoggingEvent e : events) {
			if (isFiltersOK(e)) {
				if (result != events)
                    result[size] = e;
				size++;
			} else {
				// Only the first rejection allocates a new array. Later rejections just skip the
				// event, because size already counts the accepted prefix.
				if (result == events) {
                    result = new LoggingEvent[events.length];
					System.arraycopy(events, 0, result, 0, size);
				}
			}
        }

        // Example: with 5 events and the 2nd rejected, result has length 5 and holds 4 events, so
        // a trimmed copy of 4 is passed. With no event rejected, the caller's own array is passed
        // unchanged.
        append(size == result.length ? result : Arrays.copyOf(result, size));
	}

    private boolean isFiltersOK(LoggingEvent event) {
        if (!isAsSevereAsThreshold(event.getLevel())) {
            return false;
        }

        Filter f = headFilter;
        while (f != null) {
            // DENY and ACCEPT end the walk at once. NEUTRAL moves on to the next filter, and
            // reaching the end of the chain accepts the event.
            switch (f.decide(event)) {
                case Filter.DENY: return false;
                case Filter.ACCEPT: return true;
                case Filter.NEUTRAL: f = f.getNext();
            }
        }
        return true;
    }

}
