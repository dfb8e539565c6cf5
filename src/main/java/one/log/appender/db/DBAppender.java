package one.log.appender.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import one.log.appender.BatchAppenderSkeleton;

import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Stores log events as table rows through JDBC. The strategy, an AStoreEventStrategy class name,
 * gives each event's INSERT and binds its values. Each batch is written over one connection, and
 * a failed event is reported without stopping the rest of the batch.
 */
public class DBAppender extends BatchAppenderSkeleton {

    private String url;
    private String user;
    private String password;
    private String strategyClass;
    private String tableName;
    private AStoreEventStrategy strategy;

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setStrategy(String strategyClass) {
        this.strategyClass = strategyClass;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /**
     * Creates the strategy. Without one the appender is closed, and events sent to it are reported
     * as such.
     */
    @Override
    public void activateOptions() {
        try {
            strategy = (AStoreEventStrategy) Class.forName(strategyClass).newInstance();
            strategy.setTableName(tableName);
        } catch (Exception e) {
            LogLog.error("Cannot create strategy " + strategyClass + " for appender " + name, e);
            closed = true;
        }
    }

    @Override
    protected void append(LoggingEvent event) {
        append(new LoggingEvent[] { event });
    }

    @Override
    protected void append(LoggingEvent[] events) {
        if (events.length == 0) {
            return;
        }
        try (Connection connection = DriverManager.getConnection(url, user, password)) {
            for (LoggingEvent event : events) {
                String query = strategy.getQuery(event);
                if (query == null) {
                    continue;
                }
                try (PreparedStatement stmt = connection.prepareStatement(query)) {
                    strategy.setQueryParams(stmt, event);
                    stmt.executeUpdate();
                } catch (SQLException e) {
                    LogLog.error("Cannot store an event of " + strategy.getAggregationId(event) + " in appender " + name, e);
                }
            }
        } catch (SQLException e) {
            LogLog.error("Cannot connect to " + url + " in appender " + name, e);
        }
    }

    public boolean requiresLayout() {
        return false;
    }

    public void close() {
        closed = true;
    }
}
