package one.log.filter;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Level;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;

public class RepetitiveMessageFilter extends Filter
{
	private static final Log log = LogFactory.getLog(RepetitiveMessageFilter.class);
	/**
	 * Only the keys matter; values are always null. Different messages with equal hashCode count
	 * as repeats; a null message has hash 0.
	 */
	private Map<Integer, Object> errorMessageHashes = new HashMap<Integer, Object>();

	private int messageThreshold = 100;			/** max number of errorMessageHashes that can be watched */
	private long resetInterval = 60 * 1000;		/** how often statistics is flushed */
	private long lastResetTimestamp;			/** last time statistics was reset */

	public int getMessageThreshold() {
		return messageThreshold;
	}
	public void setMessageThreshold(int messageThreshold) {
		this.messageThreshold = messageThreshold;
	}
	public long getResetInterval() {
		return resetInterval / 1000l;
	}
	public void setResetInterval(long resetInterval) {
		this.resetInterval = resetInterval * 1000l;
	}

	protected void reset()
	{
		errorMessageHashes.clear();
		lastResetTimestamp = System.currentTimeMillis();
	}

	public int decide(LoggingEvent loggingEvent)
	{
		// only ERROR messages are checked for repetition
		if(Level.ERROR.equals(loggingEvent.getLevel()))
		{
			if(resetInterval > 0 && System.currentTimeMillis() > (lastResetTimestamp + resetInterval)) reset();
			Integer hash = Objects.hashCode(loggingEvent.getMessage());
			// A hash seen since the last reset is denied every time, not just once.
			if(errorMessageHashes.containsKey(hash)) return Filter.DENY;
			
			// At messageThreshold distinct hashes everything is forgotten, so earlier errors may
			// pass again.
			if(errorMessageHashes.size() >= messageThreshold) reset();
			errorMessageHashes.put(hash, null);
		}
		return Filter.NEUTRAL;
	}
}
