/*
 * Averages logged numbers after converting each to int. The holder keeps an atomic count and an
 * atomic long sum. The final value is sum / count truncated to int, so 3 and 4 give 3.5 and report
 * 3. A holder with nothing logged reports 0.
 */
package one.log.appender.aggregate.fn;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class AvgIntFunction implements AggregateFunction<AvgIntFunction.AverageNumber, Integer> {

  public static final AvgIntFunction INSTANCE = new AvgIntFunction();

  @Override
  public Integer finalValue(AverageNumber valueHolder) {
    return (int) valueHolder.getAvg();
  }

  @Override
  public AverageNumber initialValue() {
    return new AverageNumber();
  }

  @Override
  public void log(AverageNumber valueHolder, Object value) {
    valueHolder.add(((Number) value).intValue());
  }

  class AverageNumber {

    private AtomicInteger valuesCount = new AtomicInteger();
    private AtomicLong valuesSum = new AtomicLong();

    public void add(int i) {
      valuesCount.incrementAndGet();
      valuesSum.addAndGet(i);
    }

    public double getAvg() {
      double c = valuesCount.get();
      if (c < 1.0) {
        return 0;
      }
      long sum = valuesSum.get();
      return sum/c;
    }

  }


}
