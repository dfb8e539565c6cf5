package one.log.appender.db;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Turns one log event into one INSERT for a database appender: getQuery gives the statement text,
 * or null for an event the strategy does not store, and setQueryParams binds its values.
 */
public abstract class AStoreEventStrategy {

    private static final String HOST_NAME = lookUpHostName();

    private String tableName = null;

    protected abstract String getQuery(LoggingEvent loggingEvent);

    /**
     * Names the event's report in error messages.
     */
    protected abstract String getAggregationId(LoggingEvent loggingEvent);

    protected abstract void setQueryParams(PreparedStatement stmt, LoggingEvent event) throws SQLException;

    /**
     * The configured table name, or null when each strategy chooses its own.
     */
    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    protected String getHostName() {
        return HOST_NAME;
    }

    private static String lookUpHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            LogLog.error("Cannot find the host name", e);
            return null;
        }
    }

    /**
     * A null stays null; anything else is its String.valueOf cut to maxLength characters.
     */
    protected static String checkLength(Object value, int maxLength) {
        if (value == null) {
            return null;
        }
        String text = String.valueOf(value);
        return text.length() > maxLength ? text.substring(0, maxLength) : text;
    }
}
