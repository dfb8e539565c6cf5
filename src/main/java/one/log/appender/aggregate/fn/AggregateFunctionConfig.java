/*
 * Pairs each active aggregate function with, at the same index, the parameter position it reads.
 */
package one.log.appender.aggregate.fn;

public class AggregateFunctionConfig {

  public AggregateFunction<?,?>[] functions;
  public int[] functionMapping;

  public AggregateFunctionConfig(int count) {
    this.functions = new AggregateFunction[count];
    this.functionMapping = new int[count];
  }
}
