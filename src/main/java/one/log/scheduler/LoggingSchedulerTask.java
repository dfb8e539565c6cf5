package one.log.scheduler;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Abstract implementation of {@link ILoggingSchedulerTask} with methods {@link ILoggingSchedulerTask}.
 * <br>
 * Log level can be: {@link Level#ALL}, {@link Level#DEBUG}, {@link Level#ERROR}, {@link Level#FATAL},
 * {@link Level#INFO}, {@link Level#TRACE}, {@link Level#WARN}
 *
 */
public abstract class LoggingSchedulerTask implements ILoggingSchedulerTask {

	private final Logger logger;
	private final Level logLevel;
	private final int period;

	/**
	 * Set once by stopTask and never cleared; LoggingScheduler reads it after each run to decide
	 * whether to schedule the next one.
	 */
	private volatile boolean stop;

	/**
	 * Creating new task with defined logger, log level and period
	 * 
	 * @param logger logger for logging
	 * @param logLevel log level for logging
	 * @param periodMinutes period(minutes)
	 */
	protected LoggingSchedulerTask(Logger logger, Level logLevel, int periodMinutes) {
		this.logger = logger;
		this.logLevel = logLevel;
		// Stored as given; it must be positive because LoggingScheduler divides by it when
		// rounding times.
		this.period = periodMinutes;
	}
	
	/**
	 * Stop the current task
	 */
	public void stopTask() {
		this.stop = true;
	}
	
	/**
	 * Create new logging message.
	 * Message is logging with stored {@link Logger} and {@link Level}
	 * 
	 * @return logging message
	 */
	public abstract Object createLogMessage();


	@Override
	public int getPeriod() {
		return period;
	}

	@Override
	public boolean isStop() {
		return stop;
	}

	@Override
	public void performLog() {
		// The level is checked before the message is built, so createLogMessage is skipped while
		// the stored level is disabled for this logger.
		if(!logger.isEnabledFor(logLevel)) return;
		
		logger.log(logLevel, createLogMessage());
	}

	/**
	 * String representation of current logging task.<br>
	 * "LogTask[logger=...,logLevel=...,period=...]"<br>
	 * where:<br>
	 * <ul>
	 * <li>logger - stored logger</li>
	 * <li>logLevel - stored log level</li>
	 * <li>period - stored period</li>
	 * </ul>
	 *
	 * @return string representation of current logging task
	 */
	@Override
	public String toString() {
		StringBuilder str = new StringBuilder(64);
		str.append("LogTask[");
		str.append("logger=").append(logger);
		// The level is printed from the stored Level object.
		str.append(",logLevel=").append(logLevel);
		str.append(",period=").append(period);
		str.append(']');
		
		return str.toString();
	}
	
}
