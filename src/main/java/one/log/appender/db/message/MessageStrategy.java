/*
 * Stores an ordinary log4j event as one INSERT row: time, host, logger name, calling method and
 * line, one or more message columns, level, and throwable text. A plain message fills a single
 * Message0 column, while a MessagesLogEvent spreads its array over Message0..n-1, so getQuery
 * builds and caches SQL text per message count. setQueryParams walks the same column order with a
 * shared AtomicInteger index, which the static helpers advance as they bind.
 */
package one.log.appender.db.message;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import one.log.appender.db.AStoreEventStrategy;
import one.log.event.MessagesLogEvent;

import org.apache.log4j.spi.LocationInfo;
import org.apache.log4j.spi.LoggingEvent;

public class MessageStrategy extends AStoreEventStrategy {
    public static final int HOST_MAX_LENGTH = 32; 
    public static final int GROUP_MAX_LENGTH = 64;
    public static final int MESSAGE_MAX_LENGTH = 255;
    /**
     * SQL text keyed by the number of message columns; it is only touched inside the synchronized
     * getQuery.
     */
    private Map<Integer, String> queries = new HashMap<Integer, String>(8);
    
    @Override
    protected synchronized String getQuery(LoggingEvent loggingEvent) {
        Object message = loggingEvent.getMessage();
        // Any message that is not a MessagesLogEvent, null included, takes exactly one message
        // column.
        int countMessages = 1;
        if (message instanceof MessagesLogEvent) {
            countMessages = ((MessagesLogEvent) message).getMessages().length;
        }
        
        String query = queries.get(countMessages);
        if (query == null) {
            String tableName = getTableName();
            if (tableName == null) {
                tableName = "LogMessages";
            }
            
            StringBuilder str = new StringBuilder(64);
            // Message0 is always written here, so the loops below start at 1; e.g. 3 messages give
            // Message0,Message1,Message2 and seven placeholders in all.
            str.append("INSERT INTO ").append(tableName).append(" (Registered,HostName,Group0,Group1,Message0");
            for (int i = 1; i < countMessages; i++) {
                str.append(",Message").append(i);
            }
            str.append(",Priority,Error");
            str.append(") VALUES (?,?,?,?,?");
            for (int i = 1; i < countMessages; i++) {
                str.append(",?");
            }
            str.append(",?,?)");
            query = str.toString();
            queries.put(countMessages, query);
            return query;
        }
        return query;
    }
    
    private static void addMessages(PreparedStatement stmt, AtomicInteger counter, LoggingEvent event) throws SQLException {
        Object message = event.getMessage();
        if (message instanceof MessagesLogEvent) {
            for (Object msg : ((MessagesLogEvent) message).getMessages()) {
                addMessage(stmt, counter, msg);
            }
        } else {
            addMessage(stmt, counter, message);
        }
    }
    
    /**
     * Binds one message at the current index and advances it: null as a VARCHAR null, numbers as
     * NUMERIC, and anything else as its string form passed through checkLength.
     */
    private static void addMessage(PreparedStatement stmt, AtomicInteger counter, Object message) throws SQLException {
        if (message == null) {
            stmt.setNull(counter.getAndIncrement(), Types.VARCHAR);
        } else if (message instanceof Number) {
            stmt.setObject(counter.getAndIncrement(), message, Types.NUMERIC);
        } else {
            stmt.setString(counter.getAndIncrement(), checkLength(String.valueOf(message), MESSAGE_MAX_LENGTH));
        }
    }

    private static String getOperationArg(LoggingEvent event) {
        LocationInfo info = event.getLocationInformation();
        // No location yields null, which is handed to checkLength for the Group1 column.
        if (info == null) {
            return null;
        }
        return info.getMethodName() + ", " + info.getLineNumber();
    }
    
    private static String getErrorArg(LoggingEvent event) {
        String[] info = event.getThrowableStrRep();
        if (info == null) {
            return "";
        }
        StringBuilder str = new StringBuilder(64);
        // Appending stops once the text reaches MESSAGE_MAX_LENGTH, so it can exceed that by up to
        // one line before checkLength; with no throwable the result is an empty string, not null.
        for (int i = 0; i < info.length && str.length() < MESSAGE_MAX_LENGTH; i++) {
            str.append(info[i]);
        }
        return str.toString();
    }
    
    @Override
    protected String getAggregationId(LoggingEvent loggingEvent) {
        String tableName = getTableName(); 
        return tableName != null ?  tableName : "LogMessages";
    }
    
    @Override
    protected void setQueryParams(PreparedStatement stmt, LoggingEvent event) throws SQLException {
        // The AtomicInteger serves as a mutable index that addMessages and addMessage can advance;
        // it starts at 1, as JDBC indexes do.
        AtomicInteger cnt = new AtomicInteger(1);
        
        stmt.setTimestamp(cnt.getAndIncrement(), new Timestamp(event.getTimeStamp()));
        stmt.setString(cnt.getAndIncrement(), checkLength(getHostName(), HOST_MAX_LENGTH));
        stmt.setString(cnt.getAndIncrement(), checkLength(event.getLoggerName(), GROUP_MAX_LENGTH));
        stmt.setString(cnt.getAndIncrement(), checkLength(getOperationArg(event), GROUP_MAX_LENGTH));
        
        addMessages(stmt, cnt, event);

        // The level is stored as log4j's integer level value.
        stmt.setInt(cnt.getAndIncrement(), event.getLevel().toInt());
        stmt.setString(cnt.getAndIncrement(), checkLength(getErrorArg(event), MESSAGE_MAX_LENGTH));
    }
}
