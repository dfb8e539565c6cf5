/*
 * An immutable record logged at each period switch, holding the aggregation id, the period start
 * time, the group values and the final function values. The arrays are stored as passed in.
 * toString writes them as one comma-separated line: id, date, every group (null prints as "null"),
 * then every value.
 */
package one.log.appender.aggregate.fn;

import java.io.Serializable;
import java.util.Date;

/**
 * Value object for aggregation info.
 *
 */
public final class AggregateFunctionResultInfo implements Serializable {
  private static final long serialVersionUID = -268158023994148908L;
  private final String aggregationId;
  private final long time;
  private final Object[] groups;
  private final Object[] sums;
  
  public AggregateFunctionResultInfo(String aggregationId, long time,
      Object[] groups, Object[] sums) {
    this.aggregationId = aggregationId;
    this.time = time;
    this.groups = groups;
    this.sums = sums;
  }
  
  public String getAggregationId() {
    return aggregationId;
  }
  
  public long getTime() {
    return time;
  }
  
  public Object[] getGroups() {
    return groups;
  }
  
  public Object[] getSums() {
    return sums;
  }
  
  @Override
  public String toString() {
    StringBuilder str = new StringBuilder(64);
    str.append(aggregationId).append(", ").append(new Date(time));
    for (Object group: groups) {
      str.append(", ").append(group);
    }
    for (Object sum: sums) {
      str.append(", ").append(sum);
    }
    return str.toString();
  }

}
