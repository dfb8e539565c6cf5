/*
 * Picks a separate function configuration for each operation name. The functions string holds
 * ";"-separated entries of the form "op=functions", plus at most one bare entry that serves as the
 * default. Keys without argument groups, or without a matching entry when there is no default, all
 * share one empty collector, NULLSINK. NULLSINK records nothing and is never reported.
 */
package one.log.appender.aggregate.fn;

import java.util.HashMap;

import org.apache.log4j.helpers.LogLog;

/**
 * AggregateFunction appender that support several independent set of aggregate functions.
 */
public class AggregateFunctionByOpAppender extends
    AggregateFunctionAppender {

  private HashMap<String, AggregateFunctionConfig> mapping;
  private static final AggregationFunctionCollector NULLSINK = new AggregationFunctionCollector(
      new Object[0], 0, new AggregateFunction[0], new int[0]);
  private AggregateFunctionConfig defaultConfig;

  @Override
  protected void parseFunctions(String functions) {
    String[] ops = functions.split(";");
    this.mapping = new HashMap<String, AggregateFunctionConfig>(ops.length*2);
    for (String opdef: ops) {
      // For example, "read=isum,none;iavg" gives "read" its own functions and all other operations
      // iavg. A second bare entry is ignored with a warning, as is an entry with more than one
      // "=".
      String[] opsplit = opdef.trim().split("=");
      if (opsplit.length == 1) {
        if (defaultConfig != null) {
          LogLog.warn("default configuration is already defined for " + name);
        } else {
          defaultConfig = super.parseFunctionConfig(opsplit[0].trim());
        }
      } else if (opsplit.length != 2) {
        LogLog.warn("Invalid function mapping configuration for " + 
              name + ": " + opdef);
        } else {
          mapping.put(opsplit[0].trim(), super.parseFunctionConfig(opsplit[1].trim()));
        }
    }
  }
  
  @Override
  protected AggregationFunctionCollector initializeAggregationCollector(
      Object[] groups, long time) {
    // A group array of length 2 or less means grouping has no true flag past the operation.
    if (groups.length <= 2) {
      // only logger and operation
      return NULLSINK;
    }
    // When the operation position is not grouped, groups[1] is null and only the default can
    // match.
    AggregateFunctionConfig config = mapping.get(groups[1]);
    if (config == null) {
      if (defaultConfig == null) {
        return NULLSINK;
      } else {
        config = defaultConfig;
      }
    }
    return new AggregationFunctionCollector(groups, time, config.functions, config.functionMapping);
  }
  
  @Override
  protected void switchPopulation(AggregationFunctionCollector coll, long nextTime) {
    // Identity check; the shared empty collector is neither logged nor reset.
    if (coll == NULLSINK) {
      return;
    }
    super.switchPopulation(coll, nextTime);
  }

}
