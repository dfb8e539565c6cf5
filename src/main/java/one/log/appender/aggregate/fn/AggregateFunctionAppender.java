/*
 * An appender that applies aggregate functions to the parameters of OperationLogEvent messages. It
 * keeps one collector per group key built from the logger, the operation and the parameters.
 * activateOptions turns the functions string into a compact function list plus the parameter
 * position each function reads. At every period switch it logs each collector's results as an
 * AggregateFunctionResultInfo at INFO to the configured logger, then resets the collector.
 */
package one.log.appender.aggregate.fn;

import java.util.ArrayList;
import java.util.Arrays;

import one.log.event.OperationLogEvent;

import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

public class AggregateFunctionAppender extends AbstractAggregateAppender<AggregationFunctionCollector> {

  private String aggregation = null;
  private Logger logger = null;
  private AggregateFunctionConfig function;
  private String functions;

  public void setAggregation(String aggregation) {
    this.aggregation = aggregation;
  }

  public void setLogger(String loggerName) {
    logger = Logger.getLogger(loggerName);
  }

  public void setFunctions(String functions) {
    this.functions = functions;
  }

  @Override
  public void activateOptions() {
    parseFunctions(functions);
  }

  /**
   * Separate initialization for subclasses.
   */
  protected void parseFunctions(String functions) {
    function = parseFunctionConfig(functions);
  }

  /**
   * Create one function configuration from configuration string.
   * @return function
   */
  protected AggregateFunctionConfig parseFunctionConfig(String functions) {
    // Takes one function name per parameter position, separated by commas.
    String[] str = functions.split(",");
    // With fewer names than argument groups (getGroupCount() - 2), the names are shifted right
    // behind "none" fillers. For example, a group count of 5 with "isum" gives an array of length
    // 6 with "isum" at index 3.
    if (str.length < getGroupCount() - 2) {
      String[] s = new String[str.length + getGroupCount()];
      Arrays.fill(s, "none");
      System.arraycopy(str, 0, s, getGroupCount() - 2, str.length);
      str = s;
    }
    ArrayList<AggregateFunction<?,?>> list = new ArrayList<AggregateFunction<?,?>>();
    // count functions
    int count = 0;
    for (String s: str) {
      AggregateFunction<?,?> f = FunctionFactory.parse(s.trim());
      list.add(f);
      // "none", empty and unknown names give null and are left out of the compact array, but their
      // index still counts. So "none,isum,imax" gives functions {isum, imax} with mapping {1, 2}.
      if (f != null) {
        count++;
      }
    }
    // create compact functions array
    AggregateFunctionConfig fc = new AggregateFunctionConfig(count);
    // and position mapping
    for (int i = 0, index = 0; i < list.size(); i++) {
      AggregateFunction<?,?> f = list.get(i);
      if (f != null) {
        fc.functions[index] = f;
        fc.functionMapping[index] = i;
        index ++;
      }
    }
    return fc;
  }

  @Override
  protected AggregationFunctionCollector initializeAggregationCollector(
      Object[] groups, long time) {
    // Every collector shares the same function instances and mapping array, which activateOptions
    // must have set before the first event.
    return new AggregationFunctionCollector(groups, time, function.functions, function.functionMapping);
  }


  @Override
  protected void switchPopulation(AggregationFunctionCollector coll, long nextTime) {
    logger.info(new AggregateFunctionResultInfo(aggregation, coll.getTime(),
        coll.getGroups(), coll.getSums()));
    // Resets after logging; getSums has already copied the final values into a new array.
    coll.reset(nextTime);
  }

  @Override
  protected void append(LoggingEvent loggingEvent) {
    // Appends nothing when no target logger is set or INFO is disabled on it, so no collectors are
    // created in that case.
    if (logger == null || ! logger.isInfoEnabled()) {
      // all work will be done only if logger is enabled
      return;
    }
    Object event = loggingEvent.getMessage();
    if (event instanceof OperationLogEvent) {
      registerOperation(loggingEvent, (OperationLogEvent) event);
      return;
    }
  }

  private void registerOperation(LoggingEvent loggingEvent,
      OperationLogEvent event) {
    // The same parameter array supplies the group values (positions 2 and up) and the function
    // inputs through the mapping.
    Key key = super.createGroups(loggingEvent, event.getOperation(), event.getOperationParameters());
    AggregationFunctionCollector collector = super.getCurrentCollector(key);
    collector.log(event.getOperationParameters());

  }

}
