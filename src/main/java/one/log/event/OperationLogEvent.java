package one.log.event;

/**
 * Logging information about some operation result.<br>
 * !!!ATTENTION!!!<br>
 * Implementation IS NOT threadsafe!
 *
 */
public class OperationLogEvent implements ILoggingEvent {

	private final String operation;
	private final Object [] operationParameters;
	private final long estimatedTime;
	private final boolean success;
	private final boolean timeout;
	private final int callCount;
	
	/**
	 * Creating event with defined params and call count 1
	 *
	 * @param success result of operation's execution
	 * @param estimatedTime time of operation's execution 
	 * @param timeout is execution ended by timeout
	 * @param operation name of the executed operation
	 * @param operationParameters parameters from operation's execution
	 */
	public OperationLogEvent(boolean success, long estimatedTime, boolean timeout, String operation, Object ... operationParameters) {
		// Shortcut for a single call: callCount is always 1 here.
		this(success, estimatedTime, 1, timeout, operation, operationParameters);
	}
	
	/**
	 * Creating event with defined params
	 * 
	 * @param success result of operation's execution
	 * @param estimatedTime time of operation's execution
	 * @param callCount operation call count
	 * @param timeout is execution ended by timeout 
	 * @param operation name of the executed operation
	 * @param operationParameters parameters from operation's execution
	 */
	public OperationLogEvent(boolean success, long estimatedTime, int callCount, boolean timeout, String operation, Object ... operationParameters) {
		// No range checks: a negative time or call count is stored as given.
		this.success = success;
		this.estimatedTime = estimatedTime;
		this.timeout = timeout;
		this.operation = operation;
		// Keeps the parameter array itself, not a copy; it may be null.
		this.operationParameters = operationParameters;
		this.callCount = callCount;
	}

	/**
	 * Get name of the executed operation
	 * 
	 * @return name of the executed operation
	 */
	public final String getOperation() {
		return operation;
	}

	/**
	 * Get parameters from operation's execution
	 * 
	 * @return parameters from operation's execution
	 */
	public final Object[] getOperationParameters() {
		return operationParameters;
	}

	/**
	 * Get time of operation's execution
	 * 
	 * @return time of operation's execution
	 */
	public final long getEstimatedTime() {
		return estimatedTime;
	}
	
	/**
	 * Get operation call count.
	 * 
	 * @return operation call count
	 */
	public int getCallCount() {
		return this.callCount;
	}
	
	/**
	 * Get result of operation's execution
	 * 
	 * @return result of operation's execution
	 */
	public final boolean isSuccess() {
		return success;
	}
	
	/**
	 * Check is operation's execution ended by timeout
	 * 
	 * @return is operation's execution ended by timeout
	 */
	public final boolean isTimeout() {
		return timeout;
	}

	@Override
	public final LoggingEventType getEventType() {
		return LoggingEventType.Operation;
	}

	/**
	 * Get information about results of operation's execution:<br>
	 * "Operation: name(param1,param2,...), time: 500ns, success: true, timeout: false"
	 * 
	 * @return short information about results of operation's execution
	 */
	@Override
	public String toString() {
		StringBuilder str = new StringBuilder(32);
		str.append("Operation: ").append(operation).append('(');
		// Null parameters print as empty parentheses; otherwise each parameter is followed by a
		// comma, e.g. "Operation: save(a,b,), time: 500ns, ...".
		if(operationParameters!=null) {
			for (Object parameter : operationParameters) {
				str.append(parameter).append(',');
			}
		}  
		// estimatedTime is always labelled as nanoseconds here, so callers should pass
		// nanoseconds. callCount is not printed.
		str.append("), time: ").append(estimatedTime).append("ns");
		str.append(", success: ").append(success);
		str.append(", timeout: ").append(timeout);
		
		return str.toString();
	}
	
}
