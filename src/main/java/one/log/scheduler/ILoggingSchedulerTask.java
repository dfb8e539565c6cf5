package one.log.scheduler;

/**
 * Interface for logging task performed by {@link LoggingScheduler}.
 *
 */
public interface ILoggingSchedulerTask {

	/**
	 * Get period of logging message(in minutes)
	 * 
	 * @return period of logging message in minutes
	 */
	public int getPeriod(); 
	/**
	 * Check if logging should not be planned one more period
	 * 
	 * @return true if logging should not be planned one more period
	 */
	public boolean isStop();
	/**
	 * Perform logging message
	 */
	public void performLog();
	
}
