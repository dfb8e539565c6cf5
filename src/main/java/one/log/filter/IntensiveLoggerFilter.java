package one.log.filter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Appender;
import org.apache.log4j.Category;
import org.apache.log4j.LogManager;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;

/**
 * This is log4j filter for limit intensive of logging. Message limit used per category.<br />
 * Limit settings:
 * <ul>
 * <li>queueSize={100} - size of message timestamp queue</li>
 * <li>maxCategories={100} - max number of categories that can be watched</li>
 * <li>maxSpeed={100} - max speed, messages per second</li>
 * <li>minWriteInterval={5} - seconds between warnings about dropped messages in one category</li>
 * <li>resetInterval={60} - seconds, how often data is flushed</li>
 * <li>failoverAppender: name of appender that intercepts filtered messages</li>
 * </ul>
 * 
 * failover appender - name of appender that is used to write messages that are get filtered.
 */
public class IntensiveLoggerFilter extends Filter
{
	private static final Log log = LogFactory.getLog(IntensiveLoggerFilter.class);
	/**
	 * Per-category state. It is dropped as a whole by reset, never entry by entry.
	 */
	private Map<Category, CategoryData> loggers = new HashMap<Category, CategoryData>();

	private Appender failoverAppender;
	private String failoverAppenderName;
	private int queueSize = 100;				/** size of message timestamp queue */
	/**
	 * Kept in milliseconds; the setter and getter convert from and to seconds, e.g.
	 * setMinWriteInterval(5) stores 5000.
	 */
	private long minWriteInterval = 5 * 1000; 	/** seconds between warnings about dropped messages in one category */
	private int maxCategories = 100;			/** max number of categories that can be watched */
	private int maxSpeed = 100;					/** max speed, messages per second */
	/**
	 * Also kept in milliseconds. A value of 0 or less turns off the timed reset in decide.
	 */
	private long resetInterval = 60 * 1000;		/** how often data is flushed */
	/**
	 * Starts at 0, so the first decide call with a positive resetInterval resets at once.
	 */
	private long lastResetTimestamp;			/** last time logger statistics was reset */

	public String getFailoverAppender() {
		return failoverAppenderName;
	}
	public void setFailoverAppender(String failoverAppenderName) {
		this.failoverAppenderName = failoverAppenderName;
	}
	public int getQueueSize() {
		return queueSize;
	}
	public void setQueueSize(int queueSize) {
		this.queueSize = queueSize;
	}
	public int getMaxCategories() {
		return maxCategories;
	}
	public void setMaxCategories(int maxCategories) {
		this.maxCategories = maxCategories;
	}
	public int getMaxSpeed() {
		return maxSpeed;
	}
	public void setMaxSpeed(int maxSpeed) {
		this.maxSpeed = maxSpeed;
	}
	public long getMinWriteInterval() {
		return minWriteInterval / 1000l;
	}
	public void setMinWriteInterval(long minWriteInterval) {
		this.minWriteInterval = minWriteInterval * 1000l;
	}
	public long getResetInterval() {
		return resetInterval / 1000l;
	}
	public void setResetInterval(long resetInterval) {
		this.resetInterval = resetInterval * 1000l;
	}

	protected void reset()
	{
		loggers.clear();
		lastResetTimestamp = System.currentTimeMillis();
	}

	public int decide(LoggingEvent loggingEvent)
	{
		if(resetInterval > 0 && System.currentTimeMillis() > (lastResetTimestamp + resetInterval)) reset();

		Category category = loggingEvent.getLogger();
		CategoryData categoryData = loggers.get(category);
		if(categoryData == null)
		{
			// At maxCategories the statistics of all categories are dropped before the new one is
			// added.
			if(loggers.size() >= maxCategories) reset();
			categoryData = new CategoryData();
			categoryData.timestamps = new ArrayList<Long>(queueSize);
			loggers.put(category, categoryData);
		}

		long currentTimestamp = System.currentTimeMillis();
		try
		{
			// message is written if not enough data collected
			if(categoryData.timestamps.size() < queueSize) return Filter.NEUTRAL;

			// Sliding window: the oldest of the last queueSize timestamps is removed and the
			// finally block adds the current one, so the list stays at queueSize entries.
			long oldestTimestamp = categoryData.timestamps.remove(0);
			// Messages per second over the window, e.g. 100 entries spanning 500 ms give 200/s.
			// Equal timestamps give infinity, which is always denied.
			double speed = 1000.0 * queueSize / (currentTimestamp - oldestTimestamp);
			if (speed > maxSpeed)
			{
				// Denied messages still enter the window through finally, so a lasting burst keeps
				// the rate high.
				categoryData.skippedMessages++;
				logFailover(loggingEvent);
				return Filter.DENY;
			}
			// Dropped messages are reported only on a later allowed message, at most once per
			// minWriteInterval.
			if(categoryData.skippedMessages > 0 && currentTimestamp > categoryData.lastTimeWritten + minWriteInterval)
			{
				category.warn(categoryData.skippedMessages + " messages were dropped by IntensiveLoggerFilter");
				categoryData.lastTimeWritten = currentTimestamp;
				categoryData.skippedMessages = 0;
			}
			return Filter.NEUTRAL;
		}
		finally
		{
			// Runs on every outcome, including the early NEUTRAL and the DENY returns.
			categoryData.timestamps.add(currentTimestamp);
		}
	}

	protected void logFailover(LoggingEvent loggingEvent)
	{
		if(failoverAppender == null && failoverAppenderName != null)
		{
			// The appender is looked up on the root logger on the first denied message.
			failoverAppender = LogManager.getRootLogger().getAppender(failoverAppenderName);
			// If it is not found, the name is cleared, so later denied messages skip the lookup
			// and are simply dropped.
			if(failoverAppender == null) failoverAppenderName = null;
		}
		if(failoverAppender != null) failoverAppender.doAppend(loggingEvent);
	}

	protected static class CategoryData
	{
		protected List<Long> timestamps;
		protected long lastTimeWritten;
		protected int skippedMessages;
	}
}
