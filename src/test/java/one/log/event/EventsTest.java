/*
 * Checks the text each event type prints through a PatternLayout of %m|. Operations show their
 * name, each parameter followed by a comma, the time in nanoseconds and both flags; null
 * parameters print as () or [].
 */
package one.log.event;

import static org.junit.Assert.assertEquals;

import java.io.StringWriter;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

public class EventsTest {

    @Test
    public void eventsPrintAsTheirToStringThroughALayout() {
        StringWriter text = new StringWriter();
        Logger log = Logger.getLogger("events");
        log.setAdditivity(false);
        log.addAppender(new WriterAppender(new PatternLayout("%m|"), text));

        log.info(new OperationLogEvent(false, 500, true, "save", "a", 1));
        log.info(new OperationLogEvent(true, 7, 2, false, "load", (Object[]) null));
        log.info(new MessagesLogEvent("x", 2));
        log.info(new MessagesLogEvent((Object[]) null));

        assertEquals("Operation: save(a,1,), time: 500ns, success: false, timeout: true|"
                + "Operation: load(), time: 7ns, success: true, timeout: false|[x,2,]|[]|", text.toString());
    }
}
