/*
 * Turns an aggregate-function result, carried as a log event's message, into one INSERT row with a
 * variable number of group and value columns. getQuery checks the message type and asks
 * getAggregateQuery for SQL text sized to the result's group and sum arrays, which is built and
 * cached on first use. setQueryParams then fills the placeholders in that same order, starting at
 * index 1. The SQL cache is the only mutable state and is guarded by the synchronized builder.
 */
package one.log.appender.db.aggregate;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import one.log.appender.aggregate.fn.AggregateFunctionResultInfo;
import one.log.appender.db.AStoreEventStrategy;

import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Stores an AggregateFunctionResultInfo as one row: time, host, each group, then each sum, in the
 * column order built by getAggregateQuery.
 */
public class AggregateFunctionInfoStrategy extends AStoreEventStrategy {
    public static final int HOST_MAX_LENGTH = 32; 
    public static final int GROUP_MAX_LENGTH = 64;
    public static final int SUM_MAX_LENGTH = 255;
    /**
     * Caches INSERT text by aggregation id plus group and sum counts. It is read and written only
     * inside the synchronized getAggregateQuery.
     */
    private Map<String, String> aggregationQueries = new HashMap<String, String>(8);
    
    @Override
    protected String getQuery(LoggingEvent loggingEvent) {
        // Any other message type is reported through log4j's internal LogLog and yields null
        // instead of SQL text.
        if (!(loggingEvent.getMessage() instanceof AggregateFunctionResultInfo)) {
            LogLog.error("Illegal message value (will not log). Logger:" + loggingEvent.getLoggerName() + ", value:"
                    + loggingEvent.getMessage());
            return null;
        }
        AggregateFunctionResultInfo info = (AggregateFunctionResultInfo) loggingEvent.getMessage();
        // The lengths come from this event, so two results with the same id but different array
        // sizes get different statements.
        return getAggregateQuery(info.getAggregationId(), info.getGroups().length, info.getSums().length);
    }
    
    @Override
    protected String getAggregationId(LoggingEvent loggingEvent) {
        AggregateFunctionResultInfo info = (AggregateFunctionResultInfo) loggingEvent.getMessage();
        return  info.getAggregationId();
    }
    
    @Override
    protected void setQueryParams(PreparedStatement stmt, LoggingEvent event) throws SQLException {
        AggregateFunctionResultInfo info = (AggregateFunctionResultInfo) event.getMessage();
        int i = 1;
        // Index order here must match the column order in getAggregateQuery: Registered, HostName,
        // Group0..n-1, then Value0..m-1.
        stmt.setTimestamp(i++, new Timestamp(info.getTime()));
        stmt.setString(i++, checkLength(getHostName(), HOST_MAX_LENGTH));

        for (Object group : info.getGroups()) {
            stmt.setString(i++, checkLength(group, GROUP_MAX_LENGTH));
        }
        
        for (Object sum : info.getSums()) {
            // Only string sums go through checkLength; other values go to setObject, so the JDBC
            // driver picks the SQL type from the Java type.
            if (sum instanceof String) {
                stmt.setString(i++, checkLength(sum, SUM_MAX_LENGTH));
            } else {
                stmt.setObject(i++, sum);
            }
        }
    }
    
    private synchronized String getAggregateQuery(String aggregationId, int groupCount, int sumCount) {
        // Example: id sales with 2 groups and 1 sum gives key sales_2_1 and INSERT INTO sales
        // (Registered,HostName,Group0,Group1,Value0) VALUES (?,?,?,?,?).
        String mapId = aggregationId + '_' + groupCount + '_' + sumCount; 
        String query = aggregationQueries.get(mapId);
        if (query == null) {
            String tableName = getTableName();
            // With no configured table name, the aggregation id itself names the table.
            if (tableName == null) {
                tableName = aggregationId;
            }
            
            StringBuilder str = new StringBuilder(64);
            str.append("INSERT INTO ").append(tableName).append(" (Registered,HostName");
            for (int i = 0; i < groupCount; i++) {
                str.append(",Group").append(i);
            }
            for (int i = 0; i < sumCount; i++) {
                str.append(",Value").append(i);
            }
            str.append(") VALUES (?,?");
            for (int i = 0; i < groupCount; i++) {
                str.append(",?");
            }
            for (int i = 0; i < sumCount; i++) {
                str.append(",?");
            }
            str.append(")");
            query = str.toString();
            aggregationQueries.put(mapId, query);
            return query;
        }
        return query;
    }
}
