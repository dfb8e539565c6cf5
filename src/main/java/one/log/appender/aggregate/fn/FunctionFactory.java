/*
 * Maps a function name to a shared singleton, matching the exact name with case counted. "none"
 * and the empty string give null, meaning no function at that position. Any other unknown name is
 * reported through LogLog and also gives null.
 */
package one.log.appender.aggregate.fn;

import org.apache.log4j.helpers.LogLog;

public abstract class FunctionFactory {

  public static AggregateFunction<?,?> parse(String name) {
    if (name.isEmpty()) {
      return null;
    }
    if ("none".equals(name)) {
      return null;
    }
    if ("isum".equals(name)) {
      return SumIntFunction.INSTANCE;
    }
    if ("iavg".equals(name)) {
      return AvgIntFunction.INSTANCE;
    }
    if ("imax".equals(name)) {
      return MaxIntFunction.INSTANCE;
    }
    if ("idelta".equals(name)) {
      return DeltaIntFunction.INSTANCE;
    }
    if ("idelta+".equals(name)) {
      return DeltaIntPositiveFunction.INSTANCE;
    }
    LogLog.error("Unsupported aggregate function name: " + name);
    return null;
  }

}
