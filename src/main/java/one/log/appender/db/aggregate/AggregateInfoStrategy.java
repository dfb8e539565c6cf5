/*
 * Writes an aggregate call-statistics record from a log event as one INSERT row: time, host, a
 * variable number of group columns, then six fixed statistics columns. getQuery rejects other
 * message types and gets SQL text from getAggregateQuery. That method builds the text once per
 * aggregation id and group count and caches it under a lock. setQueryParams binds the values in
 * the same column order.
 */
package one.log.appender.db.aggregate;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import one.log.appender.aggregate.AggregateInfo;
import one.log.appender.db.AStoreEventStrategy;

import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.LoggingEvent;

public class AggregateInfoStrategy extends AStoreEventStrategy {
    public static final int HOST_MAX_LENGTH = 32; 
    public static final int GROUP_MAX_LENGTH = 64;
    /**
     * SQL text keyed by aggregation id and group count, e.g. orders_3; it is read and written only
     * in the synchronized getAggregateQuery.
     */
    private Map<String, String> aggregationQueries = new HashMap<String, String>(8);
    
    @Override
    protected String getQuery(LoggingEvent loggingEvent) {
        // Other message types are reported via LogLog and return null rather than SQL.
        if (!(loggingEvent.getMessage() instanceof AggregateInfo)) {
            LogLog.error("Illegal message value (will not log). Logger:" + loggingEvent.getLoggerName() + ", value:"
                    + loggingEvent.getMessage());
            return null;
        }
        AggregateInfo info = (AggregateInfo) loggingEvent.getMessage();
        return getAggregateQuery(info.getAggregationId(), info.getGroups().length);
    }
    
    @Override
    protected String getAggregationId(LoggingEvent loggingEvent) {
        AggregateInfo info = (AggregateInfo) loggingEvent.getMessage();
        return  info.getAggregationId();
    }
    
    @Override
    protected void setQueryParams(PreparedStatement stmt, LoggingEvent event) throws SQLException {
        AggregateInfo info = (AggregateInfo) event.getMessage();
        int i = 1;
        // Parameter indexes start at 1; after the two fixed values and n group values, the
        // statistics start at index n + 3.
        stmt.setTimestamp(i++, new Timestamp(info.getTime()));
        stmt.setString(i++, checkLength(getHostName(), HOST_MAX_LENGTH));

        for (Object group : info.getGroups()) {
            stmt.setString(i++, checkLength(group, GROUP_MAX_LENGTH));
        }
        
        // These six values follow the groups in the same order as the fixed column names in
        // getAggregateQuery.
        stmt.setInt(i++, info.getCalls());
        stmt.setDouble(i++, info.getDurationAvg());
        stmt.setDouble(i++, info.getDurationMin());
        stmt.setDouble(i++, info.getDurationMax());
        stmt.setInt(i++, info.getFailures());
        stmt.setInt(i++, info.getTimeouts());
    }
    
    private synchronized String getAggregateQuery(String aggregationId, int groupCount) {
        String mapId = aggregationId + '_' + groupCount; 
        String query = aggregationQueries.get(mapId);
        if (query == null) {
            String tableName = getTableName();
            // The aggregation id doubles as the table name when none is configured.
            if (tableName == null) {
                tableName = aggregationId;
            }
            
            StringBuilder str = new StringBuilder(64);
            str.append("INSERT INTO ").append(tableName).append(" (Registered,HostName");
            for (int i = 0; i < groupCount; i++) {
                str.append(",Group").append(i);
            }
            str.append(",Calls,DurationAvg,DurationMin,DurationMax,Failures,Timeouts");
            str.append(") VALUES (?,?");
            for (int i = 0; i < groupCount; i++) {
                str.append(",?");
            }
            // Six placeholders for the six statistics columns appended above; the two counts must
            // stay equal.
            str.append(",?,?,?,?,?,?)");
            query = str.toString();
            aggregationQueries.put(mapId, query);
            return query;
        }
        return query;
    }
}
