/*
 * Per-key aggregation state: one value holder per function, the key's group values, and the time
 * stamp of its period. log feeds function i with values[mapping[i]]. getSums returns a new array
 * of final values. reset replaces every holder with a fresh initialValue() and sets a new time.
 */
package one.log.appender.aggregate.fn;

public class AggregationFunctionCollector {

  final Object[] groups;
  long time;
  final Object[] sums;
  final AggregateFunction<?,?>[] functions;
  final int[] mapping;

  public AggregationFunctionCollector(Object[] groups, long time, AggregateFunction<?,?>[] functions, int[] mapping) {
    this.groups = groups;
    this.time = time;
    this.functions = functions;
    this.mapping = mapping;
    // One holder per function; with an empty function array, log and reset do nothing.
    this.sums = new Object[functions.length];
    for (int i = 0; i < functions.length; i++) {
      sums[i] = functions[i].initialValue();
    }
  }

  public Object[] getGroups() {
    return groups;
  }

  public Object[] getSums() {
    Object[] res = new Object[ sums.length];
    for (int i = 0; i < res.length; i++) {
      res[i] = finalValue(i);
    }
    return res;
  }

  public long getTime() {
    return time;
  }

  public void log(Object[] values) {
    for (int i = 0; i < functions.length; i++) {
      // values must be long enough for the largest mapped position.
      log(i, values[mapping[i]]);
    }
  }

  private Object finalValue(int i) {
    @SuppressWarnings("unchecked")
    AggregateFunction<Object,Object> f = (AggregateFunction<Object,Object>) functions[i];
    return f.finalValue(sums[i]);
  }

  public void log(int i, Object value) {
    @SuppressWarnings("unchecked")
    AggregateFunction<Object,Object> f = (AggregateFunction<Object,Object>) functions[i];
    f.log(sums[i], value);
  }

  /**
   * Reset aggregated data, Time is needed only for comments in logs to be 
   * human readable. It must be synchronized by client code.
   */
  public void reset(long time) {
    this.time = time;
    for (int i = 0; i < functions.length; i++) {
      sums[i] = functions[i].initialValue();
    }
  }
}
