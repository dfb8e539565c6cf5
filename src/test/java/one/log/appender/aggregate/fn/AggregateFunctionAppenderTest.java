/*
 * Tests AggregateFunctionAppender and its per-operation variant. Each event's parameters are split
 * by the grouping flags, and the rest are fed in order to the functions of the configured list.
 * Each report is an AggregateFunctionResultInfo whose sums hold one value for each function that
 * yields one.
 */
package one.log.appender.aggregate.fn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import one.log.Recorder;
import one.log.event.OperationLogEvent;

import org.apache.log4j.Logger;
import org.junit.Test;

public class AggregateFunctionAppenderTest {

    /**
     * activateOptions runs after every option is set and before the appender is attached to the
     * logger.
     */
    private static <T extends AggregateFunctionAppender> T attach(T appender, String loggerName, String outName,
            String grouping, String functions) {
        appender.setAggregation("fn");
        appender.setLogger(outName);
        appender.setPeriod(60);
        if (grouping != null) {
            appender.setGrouping(grouping);
        }
        appender.setFunctions(functions);
        appender.activateOptions();
        Logger.getLogger(loggerName).addAppender(appender);
        return appender;
    }

    private static void log(String loggerName, String operation, Object... parameters) {
        Logger.getLogger(loggerName).info(new OperationLogEvent(true, 0, false, operation, parameters));
    }

    private static AggregateFunctionResultInfo report(Recorder out, int index) {
        return (AggregateFunctionResultInfo) out.messages.get(index);
    }

    @Test
    public void closeReportsEachFunctionOverItsParameter() {
        Recorder out = Recorder.on("fn.out");
        AggregateFunctionAppender appender = attach(new AggregateFunctionAppender(), "fn", "fn.out", null,
                "isum, iavg, imax, idelta, idelta+, unknown, none, isum");
        for (int v : new int[] {10, 15, 3, 8}) {
            // Each parameter goes to the function at its position. For op, the values 10, 15, 3
            // and 8 give isum 36, iavg 9 and imax 15; their deltas 5, -12 and 5 give idelta -2 and
            // idelta+ 10. unknown and none yield nothing for a and b, and the last isum adds the
            // four 1s into 4.
            log("fn", "op", v, v, v, v, v, "a", "b", 1);
        }
        log("fn", "single", 5, 5, 5, 5, 5, "a", "b", 1);

        appender.close();

        assertEquals(2, out.messages.size());
        for (Object message : out.messages) {
            AggregateFunctionResultInfo info = (AggregateFunctionResultInfo) message;
            Object[] expected = "op".equals(info.getGroups()[1])
                    ? new Object[] {36, 9, 15, -2, 10, 4} : new Object[] {5, 5, 5, 0, 0, 1};
            assertArrayEquals(expected, info.getSums());
        }
        assertEquals(null, FunctionFactory.parse("unknown"));
    }

    @Test
    public void aShortFunctionListIsShiftedPastTheGroupedParameters() {
        Recorder out = Recorder.on("shift.out");
        AggregateFunctionAppender appender = attach(new AggregateFunctionAppender(), "shift", "shift.out",
                "true,true,true,true", "isum");
        // shift has only 5 characters, so cutting 6 leaves an empty group 0.
        appender.setGroup0CutFirst(6);
        log("shift", "op", "a", "b", 5);
        log("shift", "op", "a", "b", 7);

        appender.switchPopulation();

        assertArrayEquals(new Object[] {"", "op", "a", "b"}, report(out, 0).getGroups());
        // The grouped parameters a and b are skipped, so isum applies to the third parameter: 5 +
        // 7 = 12.
        assertArrayEquals(new Object[] {12}, report(out, 0).getSums());
    }

    @Test
    public void functionSetsPerOperationFallBackToTheDefault() {
        Recorder all = Recorder.on("byop.all");
        Recorder readOnly = Recorder.on("byop.read");
        AggregateFunctionAppender withDefault = attach(new AggregateFunctionByOpAppender(), "byop", "byop.all",
                "true,true,true", "read=none,isum; none,imax");
        AggregateFunctionAppender withoutDefault = attach(new AggregateFunctionByOpAppender(), "byop", "byop.read",
                "true,true,true", "read=none,isum");
        log("byop", "read", "t", 2);
        log("byop", "read", "t", 3);
        log("byop", "write", "t", 4);
        log("byop", "write", "t", 7);

        withDefault.switchPopulation();
        withoutDefault.switchPopulation();

        assertEquals(2, all.messages.size());
        for (Object message : all.messages) {
            AggregateFunctionResultInfo info = (AggregateFunctionResultInfo) message;
            int expected = "read".equals(info.getGroups()[1]) ? 5 : 7;
            assertArrayEquals(new Object[] {expected}, info.getSums());
        }
        // Without a default set, write events give no report at all.
        assertEquals(1, readOnly.messages.size());
        assertArrayEquals(new Object[] {"byop", "read", "t"}, report(readOnly, 0).getGroups());
        assertArrayEquals(new Object[] {5}, report(readOnly, 0).getSums());
    }
}
