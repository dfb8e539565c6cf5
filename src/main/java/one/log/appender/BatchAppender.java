/*
 * Extends the log4j appender contract with a call that takes a whole array of events at once.
 */
package one.log.appender;

import org.apache.log4j.Appender;
import org.apache.log4j.spi.LoggingEvent;

public interface BatchAppender extends Appender {

	public void doAppend(LoggingEvent[] events);

}
