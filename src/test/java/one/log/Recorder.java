package one.log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Keeps the messages of the events it gets, for tests to read.
 */
public class Recorder extends AppenderSkeleton {

    public final List<Object> messages = new CopyOnWriteArrayList<Object>();

    /**
     * A recorder as the only appender of the logger.
     */
    public static Recorder on(String loggerName) {
        Recorder recorder = new Recorder();
        Logger logger = Logger.getLogger(loggerName);
        logger.setAdditivity(false);
        logger.addAppender(recorder);
        return recorder;
    }

    protected void append(LoggingEvent event) {
        messages.add(event.getMessage());
    }

    public boolean requiresLayout() {
        return false;
    }

    public void close() {
    }
}
