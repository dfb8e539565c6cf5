/*
 * A log4j appender base class that sorts events into per-key collectors and flushes them once per
 * period. It keeps two maps from key to collector, called populations, and new events go to the
 * map at currentPopulation. A daemon thread wakes just after each period boundary, with periods
 * counted in whole minutes within the hour. At each wake it flips the index and hands every
 * collector of the other map to the subclass's switchPopulation. Each key gets a collector in both
 * maps at once, under initializeLock. Maps are replaced by copies rather than changed in place.
 * close stops the thread after one last flush.
 */
package one.log.appender.aggregate.fn;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.LoggingEvent;

public abstract class AbstractAggregateAppender<E> extends AppenderSkeleton {

  /**
   * Period length in minutes.
   */
  private static final int DEFAULT_PERIOD = 5;
  /**
   * Groups by logger name (position 0) and operation (position 1) only.
   */
  private static final boolean[] DEFAULT_GROUPING = {true, true};

  /**
   * Number of leading characters cut from the logger name for group 0; zero or less keeps the
   * whole name.
   */
  private int group0CutFirst = 0;
  private int period = DEFAULT_PERIOD;

  private boolean[] grouping = DEFAULT_GROUPING;

  private final Object initializeLock = new Object();
  // should be set in lock
  private volatile Map<Key, E> [] collectors;
  /**
   * Index, 0 or 1, of the map that receives new events; only switchPopulation changes it.
   */
  private volatile int currentPopulation;

  /**
   * Monitor used by close and the switcher thread to hand over the stop flag and to cut a wait
   * short.
   */
  private final Object lock = new Object();
  private volatile boolean stop = false;
  private Thread switcher;

  public AbstractAggregateAppender() {
    // A raw array is used because Java cannot create an array of a generic type.
    collectors = new HashMap[2];
    collectors[0] = new HashMap<Key,E>(16);
    collectors[1] = new HashMap<Key,E>(16);
    currentPopulation = 0;
    // start schedule to switch population
    switcher = new Thread(new SchedulerSwitchPopulation());
    switcher.setName("Manager for switching aggregate population");
    switcher.setDaemon(true);
    switcher.start();
  }

  public void setGroup0CutFirst(int group0CutFirst) {
    this.group0CutFirst = group0CutFirst;
  }

  public void setPeriod(int period) {
    this.period = period;
  }

  /**
   * Splits on spaces and commas; Boolean.parseBoolean yields true only for "true" in any case, and
   * anything else is false. Trailing false flags are dropped, so "true, false, true, false" gives
   * {true, false, true}, and an empty string gives a zero-length array.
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
    this.grouping = new boolean [i];
    while (--i >= 0) {
      this.grouping[i] = list.get(i);
    }
  }

  /**
   * Switches the current population and flushes the previous one. It must not
   * be used concurrently with any other methods in this class family.
   */
  public void switchPopulation() {
    ArrayList<Map.Entry<Key, E>> preparedCollection;
    // The flip and the snapshot happen under the same lock as collector creation, so no key can be
    // added to one map but be missing from the snapshot.
    synchronized(initializeLock) {
      int prevPopulation = currentPopulation;
      currentPopulation = (currentPopulation + 1) % 2;
      preparedCollection = new ArrayList<Map.Entry<Key, E>>(collectors[prevPopulation].entrySet());
    }
    // Flushed collectors are reset to the boundary after the one just passed. For example, a
    // switch at 10:05:00.1 with period 5 stamps them 10:10, when they become current again.
    long nextTime = getNextRoundDate().getTimeInMillis();
    for (Map.Entry<Key, E> entry: preparedCollection) {
      E coll = entry.getValue();
      switchPopulation(coll, nextTime);
    }
  }

  protected abstract void switchPopulation(E coll, long nextTime);

  protected E getCurrentCollector(Key key) {
    // Fast path without a lock; a miss falls through to initializeCollector, which checks again
    // under the lock.
    E coll = collectors[currentPopulation].get(key);
    if (coll != null) {
      return coll;
    }
    return initializeCollector(key);
  }

  /**
   * Creates the collectors for the key in both populations, locking on
   * initializeLock.
   */
  private E initializeCollector(Key key) {
    synchronized(initializeLock) {
      E coll = collectors[currentPopulation].get(key);
      if (coll == null) {
        // create particular stats in two aggregator collections
        initializeCollector(currentPopulation, key, getPrevRoundDate().getTimeInMillis());
        initializeCollector((currentPopulation + 1) % 2, key, getNextRoundDate().getTimeInMillis());
        coll = collectors[currentPopulation].get(key);
      }
      return coll;
    }
  }

  /**
   * Initialize set collector into specified population
   */
  private void initializeCollector(int population, Key key, long time) {
    E stats = initializeAggregationCollector(key.groups, time);
    // Copy, add, then publish the new map, so lock-free readers in getCurrentCollector never see a
    // map while it is being changed.
    HashMap<Key, E> newCollectors =
        new HashMap<Key, E>(collectors[population]);
    newCollectors.put(key, stats);
    collectors[population] = newCollectors;
  }

  protected abstract E initializeAggregationCollector(Object[] groups,
      long time);


  private Calendar getPrevRoundDate() {
    Calendar cal = Calendar.getInstance();
    cal.set(Calendar.MILLISECOND, 0);
    cal.set(Calendar.SECOND, 0);
    int minutes = cal.get(Calendar.MINUTE);
    // Integer division rounds the minute down to a multiple of period. For example, 10:07:42 with
    // period 5 becomes 10:05:00.000.
    int roundMinutes = period * (minutes / period);
    cal.set(Calendar.MINUTE, roundMinutes);
    return cal;
  }

  private Calendar getNextRoundDate() {
    Calendar cal = getPrevRoundDate();
    // Calendar.add carries into the hour, so 10:55 plus 5 gives 11:00.
    cal.add(Calendar.MINUTE, period);
    return cal;
  }

  /**
   * "Manager" scheduler for switch sum population.
   */
  private class SchedulerSwitchPopulation implements Runnable {

    @Override
    public void run() {
      // Runs at least once, so a close before the first wait still flushes.
      do {
        try {
          // to be shure, that period has already started
          synchronized (lock) {
            try {
              // Waking 100 ms after the boundary means getNextRoundDate inside switchPopulation
              // already points at the following boundary. For example, a wake at 10:05:00.1
              // flushes with 10:10.
              long nextTime = 100 + getNextRoundDate().getTimeInMillis();
              long waiting = 0;
              // The loop repeats the wait after early wake-ups. It stops when the deadline passes
              // or stop is set, and a positive wait is required because wait(0) would block with
              // no timeout. After stop, switchPopulation still runs once to flush the partial
              // period.
              while (!stop && (waiting = (nextTime - System.currentTimeMillis())) > 0 ) {
                lock.wait(waiting);
              }
            } catch (InterruptedException e) { /* ignored */ }
          }
          // same thread
          switchPopulation();
        } catch (Throwable e) {
          // Any failure is reported and the loop goes on, so one failing flush does not end the
          // thread.
          LogLog.error("Error while switch population", e);
        }
      } while ( ! stop);
    }

  }

  public boolean requiresLayout() {
    // Events are aggregated rather than formatted, so no layout is used.
    return false;
  }

  public void close() {
    // The flag is set and notified under the same lock the switcher holds while it checks stop, so
    // the switcher cannot miss the wake-up between its check and its wait.
    synchronized (lock) {
      stop = true;
      lock.notifyAll();
    }
    try {
      // Waits at most 2000 ms for the final flush.
      switcher.join(2000);
    } catch (InterruptedException e) { /* ignored */ }
  }

  /**
   * Creates group for specified operation.
   * @return key
   */
  protected Key createGroups(LoggingEvent loggingEvent, String operation, Object[] args) {
    // Position 0 holds the logger name, position 1 the operation, and position i >= 2 holds
    // args[i-2]. Disabled positions or missing args stay null. For example, grouping {true, false,
    // true} with args {"a"} gives {loggerName, null, "a"}.
    Key key = new Key();
    key.groups = new Object[grouping.length];
    for (int i = 0; i < grouping.length; i++) {
      if (grouping[i]) {
        if (i == 0) {
          // logger name
          key.groups[i] = getGroup0(loggingEvent);
        } else if (i == 1) {
          key.groups[i] = operation;
        } else {
          if (args != null && (i-2 < args.length)) {
            key.groups[i] = args[i-2];
          }
        }
      }
    }
    return key;
  }

  private String getGroup0(LoggingEvent loggingEvent) {
    if (group0CutFirst > 0) {
      // A logger name shorter than group0CutFirst gives "".
      String name = loggingEvent.getLoggerName();
      return name.substring(Math.min(group0CutFirst, name.length()));
    }
    return loggingEvent.getLoggerName();
  }

  /**
   * Length of the grouping array, which after setGrouping is one past the last true flag.
   */
  protected int getGroupCount() {
    return grouping.length;
  }

  protected static class Key {

    Object[] groups;

    public int hashCode() {
      // Sums the element hashes and skips nulls, so equal keys (compared position by position in
      // equals) get equal hashes.
      int hashCode = 0;
      for (Object group: groups) {
        if (group != null) {
          hashCode += group.hashCode();
        }
      }
      return hashCode;
    }

    public boolean equals(Object obj) {
      Key other = (Key) obj;
      // Positions match when both are null or when equals holds.
      for (int i = groups.length-1; i >= 0; i--) {
        if (groups[i] == null && other.groups[i] == null) {
          continue;
        }
        if (groups[i] == null || !groups[i].equals(other.groups[i])) {
          return false;
        }
      }
      return true;
    }

  }
}
