/*
 * Tests the logging scheduler. The first test registers a log4j task and a commons-logging task
 * and waits until both messages reach the recorder on the "scheduled" logger. It then reads the
 * scheduler's private singleton and executor by reflection to check what stays queued. The second
 * test checks that a task whose logger is switched off never calls its message factory.
 */
package one.log.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import one.log.Recorder;

import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Test;

public class LoggingSchedulerTest {

    /**
     * Reads a private field by reflection; a null instance reads a static field, as done for
     * singleton below.
     */
    private static Object field(Class<?> type, Object instance, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(instance);
    }

    @Test(timeout = 70000)
    public void tasksLogAtTheNextMinuteAndAStoppedTaskIsNotRescheduled() throws Exception {
        Recorder out = Recorder.on("scheduled");
        LoggingSchedulerTask log4jTask = new LoggingSchedulerTask(Logger.getLogger("scheduled"), Level.WARN, 1) {
            public Object createLogMessage() {
                return "log4j task";
            }
        };
        LogSchedulerTaskInfo commonsTask = new LogSchedulerTaskInfo(LogFactory.getLog("scheduled"), 1) {
            public Object createLogMessage() {
                return "commons-logging task";
            }
        };
        // First whole-minute boundary after now: at 125000 ms, 125000 / 60000 = 2, plus 1 gives 3,
        // times 60000 gives 180000.
        long nextMinute = (System.currentTimeMillis() / 60000 + 1) * 60000;
        LoggingScheduler.registerScheduling(log4jTask);
        LoggingScheduler.registerScheduling(commonsTask);
        // The assertions below still expect this task's message once, and then check that it is
        // not queued again.
        commonsTask.stopTask();

        while (out.messages.size() < 2) {
            Thread.sleep(100);
        }
        assertTrue(System.currentTimeMillis() >= nextMinute);
        assertEquals(new HashSet<Object>(Arrays.asList("log4j task", "commons-logging task")),
                new HashSet<Object>(out.messages));

        // The pause gives any rescheduling time to show in the executor queue; one entry means
        // only the log4j task remains.
        Thread.sleep(500);
        Object scheduler = field(LoggingScheduler.class, null, "singleton");
        ScheduledThreadPoolExecutor executor = (ScheduledThreadPoolExecutor) field(LoggingScheduler.class, scheduler, "executor");
        assertEquals(1, executor.getQueue().size());
    }

    @Test
    public void aTaskWhoseLevelIsOffNeverBuildsItsMessage() {
        // The test relies on this level reaching the commons-logging log of the same name.
        Logger.getLogger("quiet").setLevel(Level.OFF);
        final AtomicInteger built = new AtomicInteger();
        LogSchedulerTaskInfo task = new LogSchedulerTaskInfo(LogFactory.getLog("quiet"), 1) {
            public Object createLogMessage() {
                return built.incrementAndGet();
            }
        };

        task.performLog();

        assertEquals(0, built.get());
    }
}
