/*
 * Counts log events into per-group collectors (calls, durations, failures, timeouts) over
 * clock-aligned periods, and logs one summary per group to a separate logger at each period
 * boundary. Two populations of collector maps alternate: appends write into the current one, while
 * a daemon thread wakes after each boundary, flips the index, then logs and resets the previous
 * one. Adding and removing groups replaces a map with a modified copy under initializeLock, so the
 * append path reads the maps without locking. A new group gets a collector in both populations at
 * once. Nothing is recorded until setLogger has been called.
 */
package one.log.appender.aggregate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.StringTokenizer;

import one.log.event.OperationLogEvent;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.LoggingEvent;

public class AggregateAppender extends AppenderSkeleton {
	
	/**
	 * Period length in minutes, counted from the start of the hour; with 5 the boundaries fall at
	 * :00, :05, :10 and so on.
	 */
	private static final int DEFAULT_PERIOD = 5;

    // logger name, operation; further entries select operation parameters
	private static final boolean[] DEFAULT_GROUPING = new boolean[] { true, true };

	/**
	 * Largest number of groups a population may hold; if a switch finds more, it disables the
	 * appender.
	 */
	private static final int DEFAULT_COUNT_THRESHOLD = 100000;

	/**
	 * Used as the aggregation id in every AggregateInfo and in the overflow error message.
	 */
	private String aggregation = null;
	/**
	 * Number of leading characters removed from the logger name before it is used as group 0.
	 */
	private int group0CutFirst = 0;
	private Logger logger = null;
	private int period = DEFAULT_PERIOD;
	private boolean[] grouping = DEFAULT_GROUPING;
	private boolean skipZeros = false;
	private int countThreshold = DEFAULT_COUNT_THRESHOLD;

	private final Object initializeLock = new Object();
	/**
	 * Indexed by currentPopulation. Adding or removing a group stores a new map here instead of
	 * changing the old one, so a reader without the lock sees either the old map or the new one.
	 */
	private volatile Map<Key, AggregationCollector>[] collectors;
	/**
	 * Always 0 or 1; selects the map that appends write into.
	 */
	private volatile int currentPopulation;

	/**
	 * Guards stop and is the monitor the switcher waits on; close notifies it.
	 */
	private final Object lock = new Object();
	private volatile boolean stop = false;
	private Thread switcher;

	public AggregateAppender() {
		collectors = new HashMap[2];
        collectors[0] = new HashMap<Key, AggregationCollector>(16);
        collectors[1] = new HashMap<Key, AggregationCollector>(16);
		currentPopulation = 0;

		// The switcher starts inside the constructor, so its first wait uses the period that is
		// set at that moment. Each later loop recomputes the wait.
		switcher = new Thread(new SchedulerSwitchPopulation());
		switcher.setName("Manager for switching aggregate population");
		switcher.setDaemon(true);
		switcher.start();
	}

	public void setAggregation(String aggregation) {
		this.aggregation = aggregation;
	}
	
	public void setGroup0CutFirst(int group0CutFirst) {
		this.group0CutFirst = group0CutFirst;
	}

	public void setLogger(String loggerName) {
		this.logger = Logger.getLogger(loggerName);
	}

    protected Logger getLogger() {
        return logger;
    }

	public void setPeriod(int period) {
		this.period = period;
	}

	public void setSkipZeros(boolean skipZeros) {
		this.skipZeros = skipZeros;
	}

	public void setCountThreshold(int countThreshold) {
		this.countThreshold = countThreshold;
	}

    public int getCountThreshold() {
        return countThreshold;
    }

	/**
	 * Tokens are split on spaces and commas, and any token other than a case-insensitive "true"
	 * becomes false. Trailing false entries are dropped, so "true, false, true, false" gives
	 * {true, false, true}. The key length is therefore the last selected position plus one.
	 */
	public void setGrouping(String grouping) {
		StringTokenizer str = new StringTokenizer(grouping, " ,");
		LinkedList<Boolean> list = new LinkedList<Boolean>();
		while (str.hasMoreTokens()) {
			list.add(Boolean.parseBoolean(str.nextToken()));
		}
		while (!list.isEmpty() && !list.getLast()) {
			list.removeLast();
		}
		int i = list.size();
		this.grouping = new boolean[i];
		while (--i >= 0) {
			this.grouping[i] = list.get(i);
		}
	}

	/**
	 * Runs just after a boundary. Under the lock it flips currentPopulation and snapshots the
	 * previous map, so later appends go to the other population. Example with period 5 at
	 * 10:05:00.1: population 0, stamped 10:00, is logged and then reset to 10:10, while population
	 * 1, stamped 10:05, takes the new events.
	 */
	public void switchPopulation() {
        ArrayList<Map.Entry<Key, AggregationCollector>> preparedCollection;
        synchronized (initializeLock) {
            int prevPopulation = currentPopulation;
            currentPopulation = (prevPopulation+1) % 2;
            preparedCollection = new ArrayList<Map.Entry<Key, AggregationCollector>>(collectors[prevPopulation].entrySet());
        }

		// On overflow, logger is set to null so append ignores every later event, and both maps
		// are emptied. Later switches then find nothing to log.
		if (preparedCollection.size() > countThreshold) {
			LogLog.error("Aggregate groups overflow in " + aggregation
					+ " aggregate appender! Number of aggregate groups >" + countThreshold
					+ ". This appender will be stopped to prevent server from crash");
			logger = null;
			collectors[0].clear();
            collectors[1].clear();
            return;
		}

		long nextTime = getNextRoundDate().getTimeInMillis();
		for (Map.Entry<Key, AggregationCollector> entry : preparedCollection) {
			AggregationCollector coll = entry.getValue();
            // With skipZeros, a group idle for a whole period is removed from both populations
            // instead of being logged; one kept because it has calls again is still reset.
            if (skipZeros && coll.getCalls() == 0 && coll.getFailures() == 0) {
                removeCollector(entry.getKey());
            } else {
                logCollector(coll);
            }
            coll.reset(nextTime);
		}
	}
	
	/**
	 * Hook for subclasses; by default it logs the AggregateInfo object itself as an INFO message.
	 */
	protected void logCollector(AggregationCollector coll) {
		logger.info(toAggregateInfo(coll));
	}

    protected AggregateInfo toAggregateInfo(AggregationCollector coll) {
        return new AggregateInfo(
                aggregation, coll.getTime(), coll.getGroups(),
                coll.getCalls(), coll.getCallsAvg(), coll.getMinDuration(), coll.getMaxDuration(),
                coll.getFailures(), coll.getTimeouts()
            );
    }

	/**
	 * Fast path without the lock. On a miss, initializeCollector checks again under the lock, so
	 * two threads that first see the same key create only one collector.
	 */
	private AggregationCollector getCurrentCollector(Key key) {
		AggregationCollector coll = collectors[currentPopulation].get(key);
		if (coll != null) {
			return coll;
		}
		return initializeCollector(key);
	}

	private AggregationCollector initializeCollector(Key key) {
		synchronized(initializeLock) {
			AggregationCollector coll = collectors[currentPopulation].get(key);
			if (coll == null) {
				// The current population is stamped with the running period's start, and the other
				// population with the next period's start, ready for the next flip.
				initializeCollector(currentPopulation, key, getPrevRoundDate().getTimeInMillis());
				initializeCollector((currentPopulation+1) % 2, key, getNextRoundDate().getTimeInMillis());
				// Read again, because the call above stored a new map in the array.
				coll = collectors[currentPopulation].get(key);
			}
			return coll;
		}
	}
	
	// copy-on-write so that unsynchronized readers always see a consistent map
	private void initializeCollector(int population, Key key, long time) {
		AggregationCollector stats = initializeAggregationCollector(key.groups, time);
		HashMap<Key, AggregationCollector> newCollectors = new HashMap<Key, AggregationCollector>(collectors[population]);
		newCollectors.put(key, stats);
		collectors[population] = newCollectors;
	}

    /**
     * Factory hook; subclasses override it to supply a collector with different duration units.
     */
    protected AggregationCollector initializeAggregationCollector(Object[] groups, long time) {
        return new AggregationCollector(groups, time);
    }

	/**
	 * The zero counts are checked again under the lock, because an append may have added a call
	 * after the snapshot was taken. Removing the key from both populations means its next event
	 * creates it fresh in both.
	 */
	private void removeCollector(Key key) {
		synchronized(initializeLock) {
			AggregationCollector coll = collectors[currentPopulation].get(key);
			if (coll != null && coll.getCalls() == 0 && coll.getFailures() == 0) {
				removeCollector(currentPopulation, key);
				removeCollector((currentPopulation+1) % 2, key);
			}
		}
	}

	// copy-on-write, like initializeCollector
	private void removeCollector(int population, Key key) {
		HashMap<Key, AggregationCollector> newCollectors = new HashMap<Key, AggregationCollector>(collectors[population]);
		newCollectors.remove(key);
		collectors[population] = newCollectors;
	}

	/**
	 * Truncates the current time to the start of its period within the hour. With period 5,
	 * 10:37:42 gives 10:35:00.000, and getNextRoundDate then gives 10:40.
	 */
	private Calendar getPrevRoundDate() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.SECOND, 0);
		int minutes = cal.get(Calendar.MINUTE);
		int roundMinutes = period * (minutes / period);
		cal.set(Calendar.MINUTE, roundMinutes);
		return cal;
	}

	private Calendar getNextRoundDate() {
		Calendar cal = getPrevRoundDate();
		cal.add(Calendar.MINUTE, period);
		return cal;
	}

	public boolean requiresLayout() {
		return false;
	}

	/**
	 * Sets stop and wakes the switcher, which runs one last switchPopulation and then exits. close
	 * waits at most 2 seconds for it.
	 */
	public void close() {
		synchronized (lock) {
			stop = true;
			lock.notifyAll();
		}
		try {
			switcher.join(2000);
		} catch (InterruptedException e) {
            ;
		}
	}

    protected void append(LoggingEvent loggingEvent) {
        // Events are only collected when the output logger would print INFO, because that is the
        // level the summaries are logged at.
        if (logger == null || !logger.isInfoEnabled()) {
            return;
        }

        Object event = loggingEvent.getMessage();
        // Operation events supply their operation, parameters, outcome, duration and call count.
        // Any other event counts as one success of duration 0, or as one failure when it carries a
        // throwable.
        if (event instanceof OperationLogEvent) {
            registerOperation(loggingEvent, (OperationLogEvent) event);
        } else {
            registerOther(loggingEvent);
        }
    }

    private void registerOperation(LoggingEvent loggingEvent, OperationLogEvent event) {
        Key key = createGroups(loggingEvent, event.getOperation(), event.getOperationParameters());
        AggregationCollector collector = getCurrentCollector(key);
        if (event.isSuccess()) {
            collector.success(event.getEstimatedTime(), event.getCallCount());
        } else {
            collector.failure(event.isTimeout(), event.getCallCount());
        }
    }

    private void registerOther(LoggingEvent loggingEvent) {
        Key key = createGroups(loggingEvent, null, null);
        AggregationCollector collector = getCurrentCollector(key);
        if (loggingEvent.getThrowableInformation() == null) {
            collector.success(0);
        } else {
            collector.failure(false);
        }
    }

	/**
	 * Builds an array of grouping.length entries. Position 0 is the logger name, 1 is the
	 * operation, and 2 onward are the parameters in order. Unselected positions, and parameter
	 * positions beyond args, stay null. Example: grouping {true, false, true} with args {x, y}
	 * gives {loggerName, null, x}.
	 */
	private Key createGroups(LoggingEvent loggingEvent, String operation, Object[] args) {
		Key key = new Key();
		key.groups = new Object[grouping.length];
		for (int i = 0; i < grouping.length; i++) {
			if (grouping[i]) {
				if (i == 0) {
					key.groups[i] = getGroup0(loggingEvent);
				} else if (i == 1) {
                    key.groups[i] = operation;
                } else if (args != null && i-2 < args.length) {
                    key.groups[i] = args[i-2];
                }
			}
		}
		return key;
	}

	/**
	 * Drops the first group0CutFirst characters of the logger name; a shorter name gives "".
	 */
	private String getGroup0(LoggingEvent loggingEvent) {
		if (group0CutFirst > 0) {
			String name = loggingEvent.getLoggerName();
			return name.substring(Math.min(group0CutFirst, name.length()));
		}
		return loggingEvent.getLoggerName();
	}

	/**
	 * hashCode sums the element hashes, so it ignores element order. equals walks the length of
	 * this key and indexes the other key's array at the same positions.
	 */
	private static class Key {

        Object[] groups;

		public int hashCode() {
			int hashCode = 0;
			for (Object group : groups) {
				if (group != null) {
					hashCode += group.hashCode();
				}
			}
			return hashCode;
		}

		public boolean equals(Object obj) {
			Key other = (Key) obj;
			for (int i = groups.length-1; i >= 0; --i) {
				// A position differs when exactly one side is null, or when both are non-null and
				// not equal. Two nulls count as a match.
				if ((groups[i] != null || other.groups[i] != null)
						&& (groups[i] == null || !groups[i].equals(other.groups[i]))) {
					return false;
				}
			}
			return true;
		}
	}

	private class SchedulerSwitchPopulation implements Runnable {

		public void run() {
			// Runs at least once, so a close before the first wait still flushes.
			do {
				try {
					synchronized (lock) {
						try {
							// Aims 100 ms past the boundary, so the switch lands inside the new
							// period and getNextRoundDate in switchPopulation returns the period
							// after it.
							long nextTime = 100 + getNextRoundDate().getTimeInMillis(), waiting;
							// The loop recomputes the remaining time after each wakeup, so a
							// spurious or early wakeup does not trigger a switch. Setting stop
							// ends the wait.
							while (!stop && (waiting = nextTime - System.currentTimeMillis()) > 0) {
								lock.wait(waiting);
							}
						} catch (InterruptedException e) {
                            ;
						}
					}
					switchPopulation();
				} catch (Throwable e) {
					LogLog.error("Error while switch population", e);
				}
			} while (!stop);
		}
	}
}
