/*
 * Aggregate appender that, for each period, logs only the topNumber groups with the most calls
 * within each bucket of related groups, plus one "OTHER" line per bucket that sums the calls of
 * the rest. switchPopulation clears the buckets and lets the base class pass every collector
 * through logCollector into them. It then logs the kept entries and the OTHER totals. getGroupKey
 * chooses the buckets, and the collectors measure nanoseconds.
 */
package one.log.appender.aggregate;

import java.util.Comparator;
import java.util.HashMap;
import java.util.TreeSet;

public class TopAggregateAppender extends AggregateAppender {

    /**
     * Orders by calls, highest first, then by groups from index 1 onward compared as strings in
     * descending order. Group 0 is never compared.
     */
    private static final Comparator<AggregateInfo> COMPARATOR = new Comparator<AggregateInfo>() {
        public int compare(AggregateInfo o1, AggregateInfo o2) {
            int cmp = o2.getCalls() - o1.getCalls();
            int i = 1;
            while (cmp == 0 && i < o1.getGroups().length) {
                String text1 = String.valueOf(o1.getGroups()[i]);
                String text2 = String.valueOf(o2.getGroups()[i]);
                cmp = -text1.compareTo(text2);
                i++;
            }
            return cmp;
        }
    };

    /**
     * Running call total for the OTHER line of one bucket. Its id, time and groups come from the
     * first info seen in that bucket.
     */
    private static class TopOuts {

        final String aggregationId;
        final long time;
        final Object[] groups;

        int calls = 0;

        public TopOuts(AggregateInfo info) {
            this.aggregationId = info.getAggregationId();
            this.time = info.getTime();
            this.groups = info.getGroups().clone();
            // Example: groups {svc, get, id} become {svc, get, "OTHER"}.
            this.groups[this.groups.length - 1] = "OTHER";
        }

        AggregateInfo toAggregateInfo() {
            // Only the call count is carried; the duration and failure fields are reported as 0.
            return new AggregateInfo(aggregationId, time, groups, calls, 0, 0, 0, 0, 0);
        }
    }

    private int topNumber = 10;
    /**
     * Both maps are keyed by getGroupKey, filled during a switch and cleared at the start of the
     * next one.
     */
    private HashMap<String, TreeSet<AggregateInfo>> tops = new HashMap<String, TreeSet<AggregateInfo>>();
    private HashMap<String, TopOuts> topOuts = new HashMap<String, TopOuts>();

    protected AggregationCollector initializeAggregationCollector(Object[] groups, long time) {
        return new NanoAggregationCollector(groups, time);
    }

    /**
     * The order matters: the buckets are cleared first, the base pass fills them through
     * logCollector, and only then are they logged.
     */
    public void switchPopulation() {
        tops.clear();
        topOuts.clear();
        super.switchPopulation();
        flushTops();
        flushTopOuts();
    }

    private void flushTops() {
        for (TreeSet<AggregateInfo> top : tops.values()) {
            for (AggregateInfo info : top) {
                getLogger().info(info);
            }
        }
    }

    private void flushTopOuts() {
        for (TopOuts out : topOuts.values()) {
            getLogger().info(out.toAggregateInfo());
        }
    }

    protected void logCollector(AggregationCollector coll) {
        AggregateInfo info = super.toAggregateInfo(coll);
        String groupKey = getGroupKey(info);
        TreeSet<AggregateInfo> top = getTop(groupKey, info);
        // Example with topNumber 2 and kept calls {50, 30}: an info with 40 calls compares below
        // 30, so 30 is evicted and its calls go to OTHER. An info with 20 calls is not kept and
        // adds 20 to OTHER.
        if (top.size() < topNumber) {
            top.add(info);
        } else {
            AggregateInfo last = top.last();
            if (COMPARATOR.compare(info, last) < 0) {
                top.remove(last);
                top.add(info);
                topOuts.get(groupKey).calls += last.getCalls();
            } else {
                topOuts.get(groupKey).calls += info.getCalls();
            }
        }
    }

    /**
     * With more than two groups, the key is groups 1 up to the second-last joined by dots:
     * [logger, op, a, b] gives "op.a". With exactly two groups it is group 0, and with one group
     * every entry shares the key "".
     */
    protected String getGroupKey(AggregateInfo info) {
        Object[] groups = info.getGroups();
        if (groups.length <= 2) {
            return groups.length < 2 ? "" : String.valueOf(groups[groups.length-2]);
        } else {
            StringBuilder keyBuilder = new StringBuilder(30);
            for (int i = 1; i + 1 < groups.length; i++) {
                keyBuilder.append('.').append(groups[i]);
            }
            return keyBuilder.substring(1);
        }
    }

    /**
     * The first info in a new bucket creates both its sorted set and its OTHER total.
     */
    private TreeSet<AggregateInfo> getTop(String groupKey, AggregateInfo info) {
        TreeSet<AggregateInfo> top = tops.get(groupKey);
        if (top == null) {
            top = new TreeSet<AggregateInfo>(COMPARATOR);
            tops.put(groupKey, top);
            topOuts.put(groupKey, new TopOuts(info));
        }
        return top;
    }

    /**
     * Maximum number of entries kept per bucket in each period.
     */
    public void setTop(int n) {
        topNumber = n;
    }

}
