package one.log.appender.aggregate.fn;

import java.util.concurrent.atomic.AtomicLong;

public class DeltaIntFunction implements AggregateFunction<DeltaIntFunction.DeltaNumber, Integer> {

  public static final DeltaIntFunction INSTANCE = new DeltaIntFunction();

  @Override
  public Integer finalValue(DeltaNumber valueHolder) {
    return valueHolder.getDelta();
  }

  @Override
  public DeltaNumber initialValue() {
    return new DeltaNumber();
  }

  @Override
  public void log(DeltaNumber valueHolder, Object value) {
    valueHolder.register(((Number) value).longValue());
  }

  
  class DeltaNumber {
    
    protected AtomicLong baseline = new AtomicLong();
    protected AtomicLong current = new AtomicLong();

    public void register(long l) {
      // The first value becomes the baseline, and the last value too until another comes. 0 marks
      // "unset", so a first value of 0 lets the next value become the baseline.
      if (baseline.get() == 0L && baseline.compareAndSet(0L, l)) {
        current.set(l);
        return;
      }
      current.set(l);
      
    }
    
    public int getDelta() {
      // Last value minus the first, e.g. 100, 150, 170 gives 70. The result is cast to int.
      return (int) (current.get() - baseline.get());
    }
    
  }
  
}
