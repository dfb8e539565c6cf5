package one.log.scheduler;

import org.apache.commons.logging.Log;

/**
 * Implementation {@link LogSchedulerTask} for logging task
 * with log level: Debug.
 *
 */
public abstract class LogSchedulerTaskDebug extends LogSchedulerTask {

	/**
	 * Creating new task with defined logger and period
	 * 
	 * @param log logger for logging
	 * @param periodMinutes period(minutes)
	 */
	protected LogSchedulerTaskDebug(Log log, int periodMinutes) {
		super(log, periodMinutes);
	}
	
	@Override
	public abstract Object createLogMessage();

	@Override
	public void performLog() {
		// Checking the level first means createLogMessage is not called at all while DEBUG is off.
		if(!logger.isDebugEnabled()) return;
		
		logger.debug(createLogMessage());
	}

	@Override
	public String toString() {
		StringBuilder str = new StringBuilder(64);
		str.append("LogTask[");
		str.append("logger=").append(logger);
		// Level name is fixed text here, not read from the logger.
		str.append(",logLevel=").append("DEBUG");
		str.append(",period=").append(period);
		str.append(']');
		
		return str.toString();
	}
	
}
