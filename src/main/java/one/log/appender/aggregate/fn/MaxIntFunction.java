/*
 * Keeps the largest logged value, converted to int, using a compare-and-set loop that retries when
 * another thread changed the holder first.
 */
package one.log.appender.aggregate.fn;

import java.util.concurrent.atomic.AtomicInteger;

public class MaxIntFunction implements AggregateFunction<AtomicInteger, Integer> {

  public static final MaxIntFunction INSTANCE = new MaxIntFunction();

  @Override
  public Integer finalValue(AtomicInteger valueHolder) {
    return valueHolder.get();
  }

  @Override
  public AtomicInteger initialValue() {
    // Starts at 0, so the reported maximum is never below 0.
    return new AtomicInteger();
  }

  @Override
  public void log(AtomicInteger valueHolder, Object value) {
    int v = ((Number) value).intValue();
    for (;;) {
      int currentMax = valueHolder.get();
      // A value equal to the current maximum still goes through the compare-and-set and leaves the
      // holder unchanged.
      if (currentMax > v) {
        return;
      }
      if (valueHolder.compareAndSet(currentMax, v)) {
        return;
      }
    }
  }

}
