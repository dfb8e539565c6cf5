package one.log.appender.aggregate.fn;

/**
 * Positive Delta backed numeric function, it provide delay between
 * minimal and maximal values in every measuring period, assuming number 
 * always growing.
 *
 */
public class DeltaIntPositiveFunction extends DeltaIntFunction {

  public static final DeltaIntPositiveFunction INSTANCE = new DeltaIntPositiveFunction();

  @Override
  public DeltaNumber initialValue() {
    return new PositiveDeltaNumber();
  }

  class PositiveDeltaNumber extends DeltaNumber {

    @Override
    public void register(long l) {
      long b = baseline.get();
      if (b == 0L && baseline.compareAndSet(0L, l)) {
        return;
      }
      // Only rises between consecutive values are summed; a drop just becomes the new reference.
      // For example 10, 15, 3, 8 gives 5 + 5 = 10.
      if (b < l) {
        current.addAndGet(l-b);
      }
      baseline.set(l);

    }

    @Override
    public int getDelta() {
      return (int)current.get();
    }

  }  


}
