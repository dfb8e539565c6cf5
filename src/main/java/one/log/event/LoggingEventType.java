/*
 * Event categories that ILoggingEvent implementations report through getEventType.
 */
package one.log.event;

public enum LoggingEventType {
	
	Operation,
	MessagesList;
	
}
