/*
 * Adds each logged number, converted to int, into a shared AtomicInteger. Sums past the int range
 * wrap around.
 */
package one.log.appender.aggregate.fn;

import java.util.concurrent.atomic.AtomicInteger;

public class SumIntFunction implements AggregateFunction<AtomicInteger, Integer> {

  public static final SumIntFunction INSTANCE = new SumIntFunction();

  @Override
  public Integer finalValue(AtomicInteger valueHolder) {
    return valueHolder.get();
  }

  @Override
  public AtomicInteger initialValue() {
    return new AtomicInteger();
  }

  @Override
  public void log(AtomicInteger valueHolder, Object value) {
    valueHolder.addAndGet(((Number) value).intValue());
  }

}
