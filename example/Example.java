/*
 * Feeds sample operation events, Long keys, repeated errors and two scheduled tasks into log4j,
 * then sleeps past the next whole minute and prints every row of three tables in the in-memory H2
 * database named example. Which rows exist depends on the appenders that the log4j configuration
 * attaches to the app loggers; this code only logs and reads back.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Date;

import one.log.event.OperationLogEvent;
import one.log.scheduler.LogSchedulerTaskInfo;
import one.log.scheduler.LoggingScheduler;
import one.log.scheduler.LoggingSchedulerTask;

import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Logs a few events to the parts that example/log4j.properties sets up, waits for the reports of
 * the next minute boundary and prints the rows that they left in the database.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // Operation, parameters: table, rows, batch size. Times are in nanoseconds.
        Logger ops = Logger.getLogger("app.ops");
        // Arguments are success, duration in nanoseconds, timeout, operation name and parameters,
        // so 12000000 ns is 12 ms.
        ops.info(new OperationLogEvent(true, 12000000L, false, "read", "orders", 10, 200));
        ops.info(new OperationLogEvent(true, 8000000L, false, "read", "orders", 5, 300));
        ops.info(new OperationLogEvent(true, 20000000L, false, "read", "users", 1, 100));
        ops.info(new OperationLogEvent(true, 30000000L, false, "write", "orders", 100, 50));
        ops.info(new OperationLogEvent(true, 35000000L, false, "write", "orders", 130, 50));
        // Two failures follow, and the one on users is also flagged as a timeout.
        ops.info(new OperationLogEvent(false, 5000000L, false, "write", "orders", 140, 50));
        ops.info(new OperationLogEvent(false, 50000000L, true, "write", "users", 150, 50));
        ops.info(new OperationLogEvent(true, 1000000L, false, "count", "users", 2, 0));

        Logger keys = Logger.getLogger("app.keys");
        for (long key : new long[] {42, 7, 42, 13, 42, 7}) {
            keys.info(key);
        }

        Logger app = Logger.getLogger("app");
        for (int i = 0; i < 3; i++) {
            app.error("Connection refused");
        }

        // Each task rebuilds its message with the current time on every createLogMessage call: one
        // through a log4j Logger at INFO, one through a commons-logging Log.
        LoggingScheduler.registerScheduling(new LoggingSchedulerTask(Logger.getLogger("app.task"), Level.INFO, 1) {
            public Object createLogMessage() {
                return "log4j task at " + new Date();
            }
        });
        LoggingScheduler.registerScheduling(new LogSchedulerTaskInfo(LogFactory.getLog("app.task"), 1) {
            public Object createLogMessage() {
                return "commons-logging task at " + new Date();
            }
        });

        // At 125000 ms this gives (2 + 1) * 60000 = 180000, and the sleep of 58000 ms ends 3000 ms
        // past that boundary; a time of exactly 120000 ms also gives 180000.
        long nextMinute = (System.currentTimeMillis() / 60000 + 1) * 60000;
        Thread.sleep(nextMinute + 3000 - System.currentTimeMillis());

        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:example")) {
            for (String table : new String[] {"Operations", "Parameters", "LogMessages"}) {
                System.out.println("Rows of " + table + ":");
                try (ResultSet rows = connection.createStatement().executeQuery("SELECT * FROM " + table)) {
                    while (rows.next()) {
                        StringBuilder row = new StringBuilder();
                        for (int i = 1; i <= rows.getMetaData().getColumnCount(); i++) {
                            row.append(i == 1 ? "  " : ", ").append(rows.getObject(i));
                        }
                        System.out.println(row);
                    }
                }
            }
        }
        // Ends the JVM without waiting for other running threads.
        System.exit(0);
    }
}
