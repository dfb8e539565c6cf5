package one.log.appender.aggregate.fn;

/**
 * Functions keep no state; each collector's holder comes from initialValue. Holders are updated by
 * logging threads and read by the switcher thread.
 */
public interface AggregateFunction<H,V> {

  /**
   * Initialize instance of aggregate function value holder.
   *
   * @return new aggregate function value holder.
   */
  H initialValue();

  /**
   * Aggregate value. Called for each logged value.
   */
  void log(H valueHolder, Object value);

  /**
   * Get final aggregated value.
   * @return Aggregated value.
   */
  V finalValue(H valueHolder);

}
