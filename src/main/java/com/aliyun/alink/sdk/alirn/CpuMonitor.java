/*
 * Estimates CPU load by reading the first line of /proc/stat and this process's /proc/<pid>/stat
 * twice, 100 ms apart, and comparing the tick counters. getCpuUsage takes both samples through
 * readSystemCpuTimes and readProcessCpuTimes. It turns the differences into whole-number
 * percentages of the total ticks that passed. A sample that cannot be read leaves the matching
 * percentage at 0.
 */
package com.aliyun.alink.sdk.alirn;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * cpu资源监控
 */
public class CpuMonitor {
    /**
     * Index of the idle counter in the array from readSystemCpuTimes, whose counters are user,
     * nice, system, idle, iowait, irq and softirq.
     */
    static final int IDLE_INDEX = 3;

    public static final class CpuUsage {
        /**
         * cpu空闲时间占总时间的百分比
         */
        public float idlePercent;

        /**
         * 进程使用cpu时间占总时间的百分比
         */
        public float processPercent;
    }

    public static int getCpuCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    public static CpuUsage getCpuUsage() {
        CpuUsage cpuUsage = new CpuUsage();

        long[] systemTimes1 = readSystemCpuTimes();
        long[] processTimes1 = readProcessCpuTimes();

        // Gap between the two samples, in milliseconds. An interrupt during the sleep is
        // swallowed, and the second sample is then taken early.
        final long TIME_INTERVAL = 100;

        if (null != systemTimes1) {
            try {
                Thread.sleep(TIME_INTERVAL);
            } catch (Exception e) {
            }

            long[] systemTimes2 = readSystemCpuTimes();
            long[] processTimes2 = readProcessCpuTimes();

            if (null != systemTimes2) {

                // Sums the seven counters of each sample; the difference between the two sums is
                // the number of ticks that passed across all CPUs.
                long totalTime2 = systemTimes2[0] + systemTimes2[1] + systemTimes2[2] + systemTimes2[3] + systemTimes2[4] + systemTimes2[5] + systemTimes2[6];
                long totalTime1 = systemTimes1[0] + systemTimes1[1] + systemTimes1[2] + systemTimes1[3] + systemTimes1[4] + systemTimes1[5] + systemTimes1[6];

                long idle = 0L;
                long cpu = totalTime2 - totalTime1;
                long dif_idle = systemTimes2[IDLE_INDEX] - systemTimes1[IDLE_INDEX];
                // cpu is zero if no ticks passed between samples; both percentages then stay 0.
                if (0 == cpu) {
                    return cpuUsage;
                }
                // Integer division truncates: 150 idle ticks out of 200 give 75, and 149 out of
                // 200 give 74.
                idle = dif_idle * 100L / cpu;

                cpuUsage.idlePercent = idle;

                if (null != processTimes1 && null != processTimes2) {
                    // The four process fields (user, system and both child times) are summed, and
                    // their change is divided by the system-wide change; for example, 20 ticks out
                    // of 200 give 10.
                    long myTempTime2 = processTimes2[0] + processTimes2[1] + processTimes2[2];
                    long totalTempTime2 = processTimes2[3] + myTempTime2;
                    long myTempTime1 = processTimes1[0] + processTimes1[1] + processTimes1[2];
                    long totalTempTime1 = processTimes1[3] + myTempTime1;
                    long myDif = totalTempTime2 - totalTempTime1;
                    long myUtlity = myDif * 100L / cpu;
                    cpuUsage.processPercent = myUtlity;
                }
            }
        }
        return cpuUsage;
    }

    static long[] readSystemCpuTimes() {

        long[] cpuTimes = null;
        try {
            // Only the first line is read; in /proc/stat that is the aggregate line for all CPUs.
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/stat")), 1000);
            String cpuUtility = reader.readLine();
            reader.close();
            String[] toks = null;
            if (null != cpuUtility) {

                // The aggregate line starts with its label and two spaces, so splitting on single
                // spaces yields the label, an empty token, and then the counters, which is why the
                // counters are read from offset 2.
                toks = cpuUtility.split(" ");
            }
            // A line with any other token count returns null, and getCpuUsage then reports zeros.
            if (null != toks && 12 == toks.length) {
                cpuTimes = new long[7];

                for (int i = 0; i < cpuTimes.length; i++) {

                    cpuTimes[i] = Long.parseLong(toks[i + 2]);
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return cpuTimes;
    }

    static long[] readProcessCpuTimes() {
        long[] processtimes = null;
        try {
            int pid = android.os.Process.myPid();
            // Indexes 13 to 16 of this process's stat line hold its user time, its system time and
            // the user and system time of waited-for children, in clock ticks.
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/" + pid + "/stat")), 1000);
            String cpuUtility = reader.readLine();
            reader.close();
            String[] toks = null;
            if (null == cpuUtility) {
            } else {
                toks = cpuUtility.split(" ");
            }
            if (null != toks) {
                processtimes = new long[4];
                processtimes[0] = Long.parseLong(toks[13]);
                processtimes[1] = Long.parseLong(toks[14]);
                processtimes[2] = Long.parseLong(toks[15]);
                processtimes[3] = Long.parseLong(toks[16]);
            }
        } catch (IOException ex) {
            // On a read error the method returns null, and getCpuUsage leaves processPercent at 0.
            ex.printStackTrace();
        }
        return processtimes;
    }
}
