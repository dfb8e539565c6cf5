package one.log.scheduler;

import org.apache.commons.logging.Log;

/**
 * Implementation {@link LogSchedulerTask} for logging task
 * with log level: Fatal.
 *
 */
public abstract class LogSchedulerTaskFatal extends LogSchedulerTask {

	/**
	 * Creating new task with defined logger and period
	 * 
	 * @param log logger for logging 
	 * @param periodMinutes period(minutes)
	 */
	protected LogSchedulerTaskFatal(Log log, int periodMinutes) {
		super(log, periodMinutes);
	}
	
	@Override
	public abstract Object createLogMessage();

	@Override
	public void performLog() {
		// Checking the level first means createLogMessage is not called at all while FATAL is off.
		if(!logger.isFatalEnabled()) return;
		
		logger.fatal(createLogMessage());
	}

	@Override
	public String toString() {
		StringBuilder str = new StringBuilder(64);
		str.append("LogTask[");
		str.append("logger=").append(logger);
		// Level name is fixed text here, not read from the logger.
		str.append(",logLevel=").append("FATAL");
		str.append(",period=").append(period);
		str.append(']');
		
		return str.toString();
	}
	
}
