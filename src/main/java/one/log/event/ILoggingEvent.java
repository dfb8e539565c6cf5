package one.log.event;

/**
 * Event for logging.<br>
 * !!!ATTENTION!!!<br>
 * Implementation MUST be threadsafe!
 *
 */
public interface ILoggingEvent {

	/**
	 * Get type of logging event
	 * 
	 * @return type of current logging event
	 */
	public LoggingEventType getEventType();
	
}
