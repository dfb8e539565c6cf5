/*
 * Counts occurrences of non-zero long keys in an open-addressing hash table with linear probing.
 * The table is kept twice, so one copy can be rebuilt while the other is active, and the
 * generation index selects the live copy. registerEvent inserts or increments under lock, and when
 * the live table passes three-quarters load it wakes threads blocked in waitFull. switchGeneration
 * copies only above-average keys into the other copy and flips to it, while reset flips to an
 * emptied copy; both clear the other copy outside the lock and flip generation and size inside it.
 */
package one.log.appender.freq;

import org.apache.log4j.Logger;

/**
 * Not thread-safe. Assume concurrent register only in separate threads, and
 * synchronized move to switchGeneration in one thread.
 */
public class FrequencyCollector {
    private final int CAPACITY;
    private final int MASK;

    private volatile int generation;
    private int size;

    private final long[][] keys;
    private final int[][] statistics;

    private final Object lock = new Object();

    public FrequencyCollector(int maxCount) {
        // Capacity is a power of two, so key & MASK picks a slot.
        this.CAPACITY = getCapacity(maxCount);
        this.MASK = CAPACITY - 1;

        this.generation = 0;
        this.size = 0;

        this.keys = new long[2][];
        this.keys[0] = new long[CAPACITY];
        this.keys[1] = new long[CAPACITY];

        this.statistics = new int[2][];
        this.statistics[0] = new int[CAPACITY];
        this.statistics[1] = new int[CAPACITY];
    }

    private static int getCapacity(int size) {
        int capacity = 1;
        // Rounds up to a power of two, doubled if maxCount would exceed 75% load; e.g. 100 gives
        // 128, and since 100 > 96 the result is 256, while 150000 gives 262144.
        while (capacity < size) {
            capacity <<= 1;
        }
        if (size > capacity * 0.75) {
            return capacity << 1;
        }
        return capacity;
    }

    private int getHashCode(long key) {
        return (int) (key & MASK);
    }

    public void registerEvent(long key) {
        int hash = getHashCode(key);

        synchronized (lock) {
            // Linear probing continues until it finds the key or an empty slot, where 0 marks
            // empty.
            while (keys[generation][hash] != 0) {
                if (keys[generation][hash] == key) {
                    statistics[generation][hash]++;
                    return;
                }
                hash = (hash + 1) & MASK;
            }

            // Once more than 75% of slots are used, new keys are dropped and waiters are woken to
            // prune; existing keys still count.
            if (isFull()) {
                lock.notifyAll();
            } else {
                size++;
                keys[generation][hash] = key;
                // Statistics are not cleared on switch or reset, so a newly placed key must set
                // its count explicitly.
                statistics[generation][hash] = 1;
            }
        }
    }

    public void visit(CollectorVisitor visitor) {
        // Reads generation once, so a concurrent flip cannot mix two tables during the walk.
        int gen = generation;
        for (int i = 0; i < CAPACITY; i++) {
            long key = keys[gen][i];
            if (key != 0) {
                visitor.visit(key, statistics[gen][i]);
            }
        }
    }

    public int getSize() {
        return size;
    }

    public boolean isFull() {
        if (size > CAPACITY * 0.75f) {
            return true;
        }
        return false;
    }

    /**
     * Waits for a notify from registerEvent or for the timeout; returns at once if already full,
     * and an interrupt just ends the wait.
     */
    public void waitFull(long timeout) {
        synchronized (lock) {
            if (!isFull()) {
                try {
                    lock.wait(timeout);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    public void reset() {
        int oldGeneration = generation;
        int newGeneration = (oldGeneration + 1) % 2;

        // Only keys need clearing, because registerEvent rewrites the count of each newly placed
        // key.
        for (int i = 0; i < CAPACITY; i++) {
            keys[newGeneration][i] = 0L;
        }

        synchronized (lock) {
            size = 0;
            generation = newGeneration;
        }
    }

    public void switchGeneration(float averageFactor, Logger debugLogger) {
        int newSize = 0;

        int oldGeneration = generation;
        int newGeneration = (oldGeneration + 1) % 2;

        int counts = 0;
        int countsSum = 0;
        for (int i = 0; i < CAPACITY; i++) {
            keys[newGeneration][i] = 0L;

            if (keys[generation][i] != 0) {
                counts++;
                countsSum += statistics[generation][i];
            }
        }

        // The 1 added to counts avoids dividing by zero; e.g. counts 1, 1 and 10 give 12/4 = 3, so
        // with factor 1 only the key with 10 survives.
        float avgCount = ((float) countsSum) / (1 + counts) * averageFactor;
        for (int i = 0; i < CAPACITY; i++) {
            long key = keys[generation][i];
            if (key == 0 || statistics[generation][i] <= avgCount)
                continue;
            int hash = getHashCode(key);
            while (keys[newGeneration][hash] != 0) {
                hash = (hash + 1) & MASK;
            }

            newSize++;
            keys[newGeneration][hash] = key;
            statistics[newGeneration][hash] = statistics[generation][i];
        }
        int oldSize;
        synchronized (lock) {
            oldSize = size;
            size = newSize;
            generation = newGeneration;
        }
        if (debugLogger != null && debugLogger.isDebugEnabled()) {
            debugLogger.debug("Switch generation, oldSize: " + oldSize
                    + ", avgCount: " + avgCount + ", newSize: " + newSize);
        }
    }

    public interface CollectorVisitor {

        void visit(long key, int registerCount);
    }
}
