package one.log.scheduler;

import org.apache.commons.logging.Log;

/**
 * Abstract implementation of {@link ILoggingSchedulerTask} with methods {@link ILoggingSchedulerTask}.
 * <br>Log level can be:  Trace, Info, Debug, Warn, Error, Fatal:
 * <br>{@link LogSchedulerTaskTrace}
 * <br>{@link LogSchedulerTaskInfo}
 * <br>{@link LogSchedulerTaskDebug}
 * <br>{@link LogSchedulerTaskWarn}
 * <br>{@link LogSchedulerTaskError}
 * <br>{@link LogSchedulerTaskFatal}
 *
 */
public abstract class LogSchedulerTask implements ILoggingSchedulerTask {

	protected final Log logger;
	protected final int period;
	protected volatile boolean stop;

	/**
	 * Creating new task with defined logger and period
	 * 
	 * @param log logger for logging
	 * @param periodMinutes period(minutes)
	 */
	protected LogSchedulerTask(Log log, int periodMinutes) {
		// The period is stored as given; LoggingScheduler divides by it, so it must be positive.
		this.logger = log;
		this.period = periodMinutes;
	}
	
	/**
	 * Stop the current task
	 */
	public void stopTask() {
		// Never cleared once set. The scheduler checks it only after a run, so a run already
		// scheduled still happens.
		this.stop = true;
	}
	
	/**
	 * Create new logging message.
	 * Message is logging with stored {@link Log}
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
	public abstract void performLog();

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
	public abstract String toString();
	
}
