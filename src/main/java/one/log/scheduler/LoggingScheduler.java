/*
 * Runs periodic logging tasks on a pool of daemon threads, timing each run to a minute boundary
 * that is a multiple of the task's period. registerScheduling lazily creates the one scheduler
 * under the class lock and queues the first run. After each run, LogPerformer queues the task
 * again until its isStop returns true.
 */
package one.log.scheduler;

import java.util.Calendar;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Scheduler for {@link ILoggingSchedulerTask}.
 * <br>Tasks are run at times rounded to their period in minutes.
 *
 */
public class LoggingScheduler {

    private static final Logger logger = Logger.getLogger(LoggingScheduler.class);
    private static LoggingScheduler singleton = null;

    public static synchronized void registerScheduling(ILoggingSchedulerTask task)
    {
        if (singleton == null)
        {
            singleton = new LoggingScheduler();
        }
        singleton.schedule(task);
        
    }

    // pool of 5 daemon threads, so that registered tasks do not keep the JVM from exiting
    private ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(5, new ThreadFactory() {
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "Logging scheduler");
            thread.setDaemon(true);
            return thread;
        }
    });
	
    private LoggingScheduler()
	{}
	
	private void schedule(ILoggingSchedulerTask task) {
		// Each run is a one-shot delay from now to the next aligned time, not a fixed-rate
		// schedule.
		executor.schedule(new LogPerformer(task), getNextTime(task.getPeriod()) - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
	}
	
	private static long getNextTime(int period) {
		
		Calendar cal = Calendar.getInstance();
		if(logger.isDebugEnabled()) logger.debug("Curr date: " + cal.getTime());
		
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.SECOND, 0);
		int minutes = cal.get(Calendar.MINUTE);
		// For period 15 at minute 37, plusMinutes is 30, so the next run is at :45; at minute 38,
		// 38-30=8 exceeds 7, so the run moves to the next :00.
		int plusMinutes = (minutes / period) * period;
		cal.set(Calendar.MINUTE, plusMinutes);
		cal.add(Calendar.MINUTE, period);
		if(minutes - plusMinutes > period/2) {
			cal.add(Calendar.MINUTE, period);
		}
		
		if(logger.isDebugEnabled()) logger.debug("Next round date: " + cal.getTime());
		
		return cal.getTimeInMillis();
	}

	private class LogPerformer implements Runnable {

		private ILoggingSchedulerTask task;
		
		protected LogPerformer(ILoggingSchedulerTask task) {
			this.task = task;
		}
		
		@Override
		public void run() {
			try {
				if(logger.isDebugEnabled()) logger.debug("Perform task: " + task);
				task.performLog();
			} catch (Exception e) {
				logger.error("Error while schedule task: " + task, e);
			} finally {
				// Rescheduling sits in finally, so a failing performLog still gets its next run.
				if(!task.isStop()) schedule(task);
			}
		}
		
	}
}
