/*
 * Tests DBAppender with its three storage strategies against a fresh in-memory H2 database for
 * each test, whose tables come from the schema script. Reports from the aggregate appenders, or
 * messages logged directly, are routed to a logger that holds a DBAppender. Each test reads the
 * stored rows back with plain SQL, and the last two hand batches straight to doAppend.
 */
package one.log.appender.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import one.log.appender.aggregate.AggregateAppender;
import one.log.appender.aggregate.AggregateInfo;
import one.log.appender.aggregate.fn.AggregateFunctionAppender;
import one.log.appender.db.aggregate.AggregateFunctionInfoStrategy;
import one.log.appender.db.aggregate.AggregateInfoStrategy;
import one.log.appender.db.message.MessageStrategy;
import one.log.event.MessagesLogEvent;
import one.log.event.OperationLogEvent;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.varia.LevelMatchFilter;
import org.junit.Before;
import org.junit.Test;

public class DBAppenderTest {

    private static int databases = 0;
    private String url;

    @Before
    public void createDatabase() {
        // The counter gives each test its own database name. DB_CLOSE_DELAY=-1 keeps the in-memory
        // database alive after the last connection closes, and INIT runs the schema script on each
        // connection opened with this URL.
        url = "jdbc:h2:mem:test" + (++databases) + ";DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'src/main/sql/schema.sql'";
    }

    /**
     * A null table name leaves the table choice to the strategy. activateOptions comes after both
     * setters because it builds the strategy from the class name and hands it the table name.
     * Additivity is turned off so that events go to no ancestor's appenders.
     */
    private DBAppender attach(String loggerName, Class<?> strategy, String tableName) {
        DBAppender appender = new DBAppender();
        appender.setUrl(url);
        appender.setStrategy(strategy.getName());
        appender.setTableName(tableName);
        appender.activateOptions();
        Logger logger = Logger.getLogger(loggerName);
        logger.setAdditivity(false);
        logger.addAppender(appender);
        return appender;
    }

    private List<List<Object>> rows(String query) throws SQLException {
        List<List<Object>> rows = new ArrayList<List<Object>>();
        try (Connection connection = DriverManager.getConnection(url);
                ResultSet result = connection.createStatement().executeQuery(query)) {
            while (result.next()) {
                List<Object> row = new ArrayList<Object>();
                for (int i = 1; i <= result.getMetaData().getColumnCount(); i++) {
                    row.add(result.getObject(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    private static List<Object> row(Object... values) {
        return Arrays.asList(values);
    }

    /**
     * Builds an event without a throwable for a logger, so that batches can be passed to doAppend
     * without going through the logger.
     */
    private static LoggingEvent event(String loggerName, Level level, Object message) {
        return new LoggingEvent(Logger.class.getName(), Logger.getLogger(loggerName), level, message, null);
    }

    @Test
    public void aggregateReportsBecomeRows() throws Exception {
        attach("ops.out", AggregateInfoStrategy.class, null);
        AggregateAppender aggregate = new AggregateAppender();
        aggregate.setAggregation("Operations");
        aggregate.setLogger("ops.out");
        aggregate.setPeriod(60);
        Logger.getLogger("ops").addAppender(aggregate);
        Logger.getLogger("ops").info(new OperationLogEvent(true, 4000000L, false, "save"));
        Logger.getLogger("ops").info(new OperationLogEvent(false, 0, true, "save"));

        aggregate.close();

        // Durations come back as doubles in milliseconds: the 4000000 ns success gives 4.0, and
        // the timed-out failure adds one failure and one timeout but no call. With no table name
        // configured, the aggregation name Operations is the table the row lands in.
        assertEquals(Arrays.asList(row("ops", "save", 1, 4.0, 4.0, 4.0, 1, 1)), rows(
                "SELECT Group0, Group1, Calls, DurationAvg, DurationMin, DurationMax, Failures, Timeouts FROM Operations"));
    }

    @Test
    public void functionReportsBecomeRowsInTheConfiguredTable() throws Exception {
        attach("params.out", AggregateFunctionInfoStrategy.class, "Parameters");
        AggregateFunctionAppender functions = new AggregateFunctionAppender();
        functions.setAggregation("params");
        functions.setLogger("params.out");
        functions.setPeriod(60);
        functions.setGrouping("true,true,true");
        functions.setFunctions("none,isum,imax");
        functions.activateOptions();
        Logger.getLogger("params").addAppender(functions);
        Logger.getLogger("params").info(new OperationLogEvent(true, 0, false, "read", "orders", 12, 40));
        Logger.getLogger("params").info(new OperationLogEvent(true, 0, false, "read", "orders", 3, 50));

        functions.close();

        // none skips the grouped orders value, isum gives 12 + 3 = 15 and imax gives max(40, 50) =
        // 50, all stored in the configured Parameters table.
        assertEquals(Arrays.asList(row("params", "read", "orders", 15, 50)),
                rows("SELECT Group0, Group1, Group2, Value0, Value1 FROM Parameters"));
    }

    @Test
    public void messagesBecomeRowsWithLocationLevelAndError() throws Exception {
        attach("messages", MessageStrategy.class, null);
        Logger.getLogger("messages").info(new MessagesLogEvent("freq", 7L, 3));
        Logger.getLogger("messages").error("broken", new IllegalStateException("bad state"));

        List<List<Object>> rows = rows("SELECT Group0, Message0, Message1, Message2, Priority, Error, Group1, HostName"
                + " FROM LogMessages ORDER BY Priority");
        assertEquals(2, rows.size());
        // Ordering by Priority puts INFO before ERROR, since INFO_INT is the smaller. The message
        // values are stored as text, and an event without a throwable stores an empty Error.
        assertEquals(row("messages", "freq", "7", "3", Level.INFO_INT, ""), rows.get(0).subList(0, 6));
        assertEquals(row("messages", "broken", null, null, Level.ERROR_INT), rows.get(1).subList(0, 5));
        assertTrue(String.valueOf(rows.get(1).get(5)).startsWith("java.lang.IllegalStateException: bad state"));
        // Group1 holds location information that starts with the calling method's name.
        assertTrue(String.valueOf(rows.get(0).get(6)).startsWith("messagesBecomeRowsWithLocationLevelAndError, "));
        // The host name column holds the strategy's host name cut to HOST_MAX_LENGTH.
        assertEquals(AStoreEventStrategy.checkLength(new MessageStrategy().getHostName(), MessageStrategy.HOST_MAX_LENGTH),
                rows.get(0).get(7));
    }

    @Test
    public void aBatchStoresOnlyTheEventsThatPassThresholdAndFilters() throws Exception {
        DBAppender appender = attach("batch", MessageStrategy.class, null);
        appender.setThreshold(Level.INFO);
        LevelMatchFilter denyWarnings = new LevelMatchFilter();
        denyWarnings.setLevelToMatch("WARN");
        denyWarnings.setAcceptOnMatch(false);
        appender.addFilter(denyWarnings);

        appender.doAppend(new LoggingEvent[] {event("batch", Level.DEBUG, "debug"), event("batch", Level.INFO, "info"),
                event("batch", Level.WARN, "warn"), event("batch", Level.ERROR, "error")});

        // Threshold INFO drops the debug event and the filter denies the warn event, so only info
        // and error are stored.
        assertEquals(Arrays.asList(row("info"), row("error")), rows("SELECT Message0 FROM LogMessages ORDER BY Priority"));
    }

    @Test
    public void eventsThatCannotBeStoredAreSkippedAndTheBatchGoesOn() throws Exception {
        DBAppender appender = attach("skipped", AggregateInfoStrategy.class, null);

        appender.doAppend(new LoggingEvent[] {event("skipped", Level.INFO, "not a report"),
                event("skipped", Level.INFO, new AggregateInfo("NoSuchTable", 0, new Object[] {"a"}, 1, 0, 0, 0, 0, 0)),
                event("skipped", Level.INFO, new AggregateInfo("Operations", 0, new Object[] {"a", "op"}, 2, 0, 0, 0, 0, 0))});

        // The plain message and the report for a missing table are both skipped, and the batch
        // still stores the third event.
        assertEquals(Arrays.asList(row("a", "op", 2)), rows("SELECT Group0, Group1, Calls FROM Operations"));
    }
}
