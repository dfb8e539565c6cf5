package one.log.scheduler;

import org.apache.commons.logging.Log;

/**
 * Implementation {@link LogSchedulerTask} for logging task
 * with log level: Warn.
 *
 */
public abstract class LogSchedulerTaskWarn extends LogSchedulerTask {

	/**
	 * Creating new task with defined logger and period
	 * 
	 * @param log logger for logging
	 * @param periodMinutes period(minutes)
	 */
	protected LogSchedulerTaskWarn(Log log, int periodMinutes) {
		super(log, periodMinutes);
	}
	
	@Override
	public abstract Object createLogMessage();

	@Override
	public void performLog() {
		// Checking the level first means createLogMessage is not called at all while WARN is off.
		if(!logger.isWarnEnabled()) return;
		
		logger.warn(createLogMessage());
	}

	@Override
	public String toString() {
		StringBuilder str = new StringBuilder(64);
		str.append("LogTask[");
		str.append("logger=").append(logger);
		// Level name is fixed text here, not read from the logger.
		str.append(",logLevel=").append("WARN");
		str.append(",period=").append(period);
		str.append(']');
		
		return str.toString();
	}
	
}
