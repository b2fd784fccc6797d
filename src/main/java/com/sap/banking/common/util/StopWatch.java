/*
 * Measures the wall-clock time of a task and, if enabled, the CPU time of the calling thread and
 * the summed CPU time of all JVM threads between start and stop. start and stop each write a
 * snapshot into their own map: nanoTime always, plus, through recordCpuTime, the current thread's
 * CPU time and a per-thread CPU time map. getTimeInfo stops a running watch, subtracts the start
 * snapshot from the stop snapshot and returns the differences as a TimeInfo. Call start before
 * stop or getTimeInfo, or the start clock value stays 0 and the response time becomes the raw
 * nanoTime.
 */
package com.sap.banking.common.util;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A simple way of obtaining response time, thread cpu time and total cpu time.
 */
public class StopWatch {

    private boolean isStarted;

    private final static String total_cpu_time = "total_cpu_time";
    private final static String thread_cpu_time = "thread_cpu_time";
    private final static String clock_time = "clock_time";
    private final static String response_time = "response_time";
    private final static String threadId_cputime_map = "threadId_cputime_map";

    /**
     * Both maps are keyed by the string constants above; the constructor seeds them with 0 or null
     * so that the unboxing casts in getTimeInfo never meet a null clock or thread value, even when
     * CPU recording is off.
     */
    private Map<String, Object> startTimeMetrics = new HashMap<String, Object>(4);
    private Map<String, Object> stopTimeMetrics = new HashMap<String, Object>(4);

    /**
     * While false, thread_cpu_time stays 0 and the thread map stays null in both snapshots, so
     * both CPU results come out as 0.
     */
    private boolean isCpuTimeRecordingEnabled = false;

    private String taskName;

    public StopWatch() {
        startTimeMetrics.put(StopWatch.thread_cpu_time, 0L);
        startTimeMetrics.put(StopWatch.threadId_cputime_map, null);
        startTimeMetrics.put(StopWatch.clock_time, 0L);

        stopTimeMetrics.put(StopWatch.thread_cpu_time, 0L);
        stopTimeMetrics.put(StopWatch.threadId_cputime_map, null);
        stopTimeMetrics.put(StopWatch.clock_time, 0L);
    }

    public StopWatch(String taskName) {
        this();
        this.taskName = taskName;
    }

    public StopWatch(String taskName, boolean recordCpuTime) {
        this(taskName);
        this.isCpuTimeRecordingEnabled = recordCpuTime;
    }

    /**
     * Start watch.
     */
    public void start() {
        isStarted = true;
        // Each start overwrites the earlier start snapshot, while the stop snapshot keeps its old
        // values until the next stop.
        startTimeMetrics.put(StopWatch.clock_time, System.nanoTime());
        if (isCpuTimeRecordingEnabled) {
            recordCpuTime(startTimeMetrics);
        }
    }

    /**
     * Stop watch.
     */
    public void stop() {
        isStarted = false;
        stopTimeMetrics.put(StopWatch.clock_time, System.nanoTime());
        if (isCpuTimeRecordingEnabled) {
            recordCpuTime(stopTimeMetrics);
        }
    }

    /**
     * Get time info.
     * 
     * @return A <code>TimeInfo</code> instance.
     */
    public TimeInfo getTimeInfo() {
        // A running watch is stopped here, so asking for the result also ends the measurement.
        if (isStarted) {
            stop();
        }

        Map<Long, Long> threadIdCputimeMap2 = (Map<Long, Long>) stopTimeMetrics.get(StopWatch.threadId_cputime_map);
        Map<Long, Long> threadIdCputimeMap1 = (Map<Long, Long>) startTimeMetrics.get(StopWatch.threadId_cputime_map);

        long totalCpuTime = 0;
        // The stop map is null when CPU recording is off or unsupported, and then the total stays
        // 0.
        if (threadIdCputimeMap2 != null) {
            Set<Long> threadIdSet = threadIdCputimeMap2.keySet();
            for (long threadId : threadIdSet) {
                // Only threads that appear in both snapshots count, so threads started after
                // start() add nothing and threads that ended before stop() are absent. For
                // example, a thread at 2,000,000 ns at start and 5,000,000 ns at stop adds
                // 3,000,000 ns.
                if (threadIdCputimeMap1.get(threadId) != null) {
                    totalCpuTime += threadIdCputimeMap2.get(threadId) - threadIdCputimeMap1.get(threadId);
                }

            }
        }

        // All three results are in nanoseconds, since nanoTime and the ThreadMXBean CPU times are
        // both nanosecond values.
        return new TimeInfo((Long) stopTimeMetrics.get(StopWatch.clock_time)
                - (Long) startTimeMetrics.get(StopWatch.clock_time),
                (Long) stopTimeMetrics.get(StopWatch.thread_cpu_time)
                        - (Long) startTimeMetrics.get(StopWatch.thread_cpu_time), totalCpuTime, taskName);
    }

    private void recordCpuTime(Map<String, Object> timeMetrics) {
        final ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
        // Both checks are needed because getCurrentThreadCpuTime throws
        // UnsupportedOperationException when unsupported and returns -1 when disabled; if either
        // fails, the map keeps its earlier values.
        if (threadMXBean.isCurrentThreadCpuTimeSupported() && threadMXBean.isThreadCpuTimeEnabled()) {
            timeMetrics.put(StopWatch.thread_cpu_time, threadMXBean.getCurrentThreadCpuTime());
            long[] threadIds = threadMXBean.getAllThreadIds();
            if (threadIds != null) {
                Map<Long, Long> threadIdCputimeMap = new HashMap<Long, Long>(threadIds.length);
                // getThreadCpuTime returns -1 for a thread that is no longer alive, so such ids
                // are left out of the map.
                for (long threadId : threadIds) {
                    // for other threads, we may not get the Cputime. In such case, we won't put the cputime info into
                    // timeMetrics
                    if (threadMXBean.getThreadCpuTime(threadId) != -1) {
                        threadIdCputimeMap.put(threadId, threadMXBean.getThreadCpuTime(threadId));
                    }
                }
                timeMetrics.put(StopWatch.threadId_cputime_map, threadIdCputimeMap);
            }
        }
    }

    /**
     * Contain <code>response_time</code>, <code>total_cpu_time</code>, <code>thread_cpu_time</code> and
     * <code>task_name</code>.
     */
    public static class TimeInfo {

        /**
         * All three times are nanosecond differences taken from the two snapshots.
         */
        private long responseTime;
        private long threadCpuTime;
        private long totalCpuTime;
        private String taskName;

        private TimeInfo(long responseTime, long threadCpuTime, long totalCpupTime, String taskName) {
            this.responseTime = responseTime;
            this.threadCpuTime = threadCpuTime;
            this.totalCpuTime = totalCpupTime;
            this.taskName = taskName;
        }

        public final long getResponseTime() {
            return responseTime;
        }

        public final long getThreadCpuTime() {
            return threadCpuTime;
        }

        public final long getTotalCpuTime() {
            return totalCpuTime;
        }

        /**
         * The time is rounded to the nearest millisecond, so 1,499,999 ns gives 1 and 1,500,000 ns
         * gives 2; the zero test returns the same 0 that rounding would.
         */
        public final long getResponseTimeInMs() {
            return responseTime == 0 ? 0 : Math.round((double) responseTime / 1000000);
        }

        public final long getThreadCpuTimeInMs() {
            return threadCpuTime == 0 ? 0 : Math.round((double) threadCpuTime / 1000000);

        }

        public final long getTotalCpuTimeInMs() {
            return totalCpuTime == 0 ? 0 : Math.round((double) totalCpuTime / 1000000);

        }

        public final String getTaskName() {
            return this.taskName;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            if (taskName != null) {
                builder.append(taskName).append(":");
            }
            // Builds text such as "task:[response_time=2500000(3ms), total_cpu_time=0(0ms),
            // thread_cpu_time=0(0ms)]", leaving out the "task:" prefix when there is no task name.
            builder.append("[").append(StopWatch.response_time).append("=")
                    .append(getResponseTime()).append("(").append(getResponseTimeInMs()).append("ms)")
                    .append(", ").append(StopWatch.total_cpu_time).append("=").append(getTotalCpuTime()).append("(")
                    .append(getTotalCpuTimeInMs()).append("ms)").append(", ").append(StopWatch.thread_cpu_time)
                    .append("=").append(getThreadCpuTime()).append("(").append(getThreadCpuTimeInMs())
                    .append("ms)").append("]");

            return builder.toString();
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Each long is folded into an int by XORing its high and low 32 bits, the same scheme
            // as Long.hashCode.
            result = prime * result + (int) (responseTime ^ (responseTime >>> 32));
            result = prime * result + ((taskName == null) ? 0 : taskName.hashCode());
            result = prime * result + (int) (threadCpuTime ^ (threadCpuTime >>> 32));
            result = prime * result + (int) (totalCpuTime ^ (totalCpuTime >>> 32));
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (!(obj instanceof TimeInfo)) {
                return false;
            }
            TimeInfo other = (TimeInfo) obj;
            if (responseTime != other.responseTime) {
                return false;
            }
            if (taskName == null) {
                if (other.taskName != null) {
                    return false;
                }
            } else if (!taskName.equals(other.taskName)) {
                return false;
            }
            if (threadCpuTime != other.threadCpuTime) {
                return false;
            }
            if (totalCpuTime != other.totalCpuTime) {
                return false;
            }
            return true;
        }

    }

}
