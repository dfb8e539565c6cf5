package one.log.scheduler;

import org.apache.commons.logging.Log;

/**
 * Implementation {@link LogSchedulerTask} for logging task
 * with log level: Trace.
 *
 */
public abstract class LogSchedulerTaskTrace extends LogSchedulerTask {

	/**
	 * Creating new task with defined logger and period
	 * 
	 * @param log logger for logging 
	 * @param periodMinutes period(minutes)
	 */
	protected LogSchedulerTaskTrace(Log log, int periodMinutes) {
		super(log, periodMinutes);
	}
	
	@Override
	public abstract Object createLogMessage();

	@Override
	public void performLog() {
		// Checking the level first means createLogMessage is not called at all while TRACE is off.
		if(!logger.isTraceEnabled()) return;
		
		logger.trace(createLogMessage());
	}

	@Override
	public String toString() {
		StringBuilder str = new StringBuilder(64);
		str.append("LogTask[");
		str.append("logger=").append(logger);
		// Level name is fixed text here, not read from the logger.
		str.append(",logLevel=").append("TRACE");
		str.append(",period=").append(period);
		str.append(']');
		
		return str.toString();
	}
	
}
