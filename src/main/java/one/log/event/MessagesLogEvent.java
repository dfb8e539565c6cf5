package one.log.event;

/**
 * Logging information about some messages.<br>
 * !!!ATTENTION!!!<br>
 * Implementation IS NOT threadsafe!
 *
 */
public class MessagesLogEvent implements ILoggingEvent {

	private final Object[] messages;
	
	/**
	 * Creating event with defined messages
	 * 
	 * @param messages any messages   
	 */
	public MessagesLogEvent(Object ... messages) {
		// Keeps the varargs array itself, not a copy, so later changes by the caller show in this
		// event. An explicit null is kept as is.
		this.messages = messages;
	}
	
	/**
	 * Get array of messages
	 * 
	 * @return array of messages
	 */
	public Object[] getMessages() {
		return messages;
	}

	@Override
	public final LoggingEventType getEventType() {
		return LoggingEventType.MessagesList;
	}

	/**
	 * Get short information about messages
	 * String from ',' collection messages' toString() method
	 * in square brackets
	 * 
	 * @return short information about messages
	 */
	@Override
	public String toString() {
		StringBuilder str = new StringBuilder(32);
		str.append('[');
		// Null messages print as []; every element, the last included, is followed by a comma,
		// e.g. [a,b,].
		if(messages!=null) {
			for (Object parameter : messages) {
				str.append(parameter).append(',');
			}
		}
		str.append(']');
		
		return str.toString();
	}
	
}
