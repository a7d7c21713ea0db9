/*
 * Reports the total and available space of external storage and of the data partition, in bytes,
 * KB or MB. Each byte figure is a block count multiplied by the block size from StatFs. The KB and
 * MB variants divide the byte figure by 1024 once or twice, truncating each time. The three block
 * helpers use the long-returning StatFs calls on API 18 and later and the int-returning calls
 * before that.
 */
package com.aliyun.alink.sdk.alirn;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * 手机存储统计，包括内置存储以及SDCard外置存储；支持对可用存储和全部存储空间查询；
 *
 */
public class StorageStats {
    /**
     * SDCard存储总空间
     */
    public static long getExternalTotalBytes() {
        // Stays 0 when external storage is not mounted.
        long allMemory = 0;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());

            long blockSize = blockSize(stat);
            long totalBlocks = blockCount(stat);

            // Example: 1,000,000 blocks of 4096 bytes give 4,096,000,000 bytes.
            allMemory = totalBlocks * blockSize;

        }
        return allMemory;
    }


    public static long getExternalTotalKb() {

        long bytes = getExternalTotalBytes();

        // Truncates: 1536 bytes give 1 KB.
        return bytes / 1024;
    }

    public static long getExternalTotalMb() {

        long kb = getExternalTotalKb();

        // Truncates twice: 2,097,151 bytes give 2047 KB and then 1 MB.
        return kb / 1024;
    }

    /**
     * SDCard可用空间
     */
    public static long getExternalAvailableBytes() {
        long availableMemory = 0;

        // The same mount check as for the total, so unmounted storage reports 0.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());

            long blockSize = blockSize(stat);
            long availableBlocks = availableBlocks(stat);

            availableMemory = availableBlocks * blockSize;
        }
        return availableMemory;
    }


    public static long getExternalAvailableKb() {

        long bytes = getExternalAvailableBytes();

        return bytes / 1024;
    }

    public static long getExternalAvailableMb() {

        long kb = getExternalAvailableKb();

        return kb / 1024;
    }

    /**
     * 获取手机内部存储总空间
     */
    public static long getInternalTotalBytes() {
        // The data partition is read with no mount check.
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = blockSize(stat);
        long totalBlocks = blockCount(stat);
        return totalBlocks * blockSize;
    }
    
    /**
     * 获取手机内部可用存储空间
     */
    public static long getInternalAvailableBytes() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = blockSize(stat);
        long availableBlocks = availableBlocks(stat);
        return availableBlocks * blockSize;
    }

    public static long getInternalAvailableKb() {

        long bytes = getInternalAvailableBytes();

        return bytes / 1024;
    }

    public static long getInternalAvailableMb() {

        long kb = getInternalAvailableKb();

        return kb / 1024;
    }

    static long blockSize(StatFs stat) {
        long blockSize = 0;
        // The long variants arrived in API 18; on older devices the int results are widened to
        // long here.
        if (Build.VERSION.SDK_INT >= 18) {
            blockSize = stat.getBlockSizeLong();
        } else {
            blockSize = stat.getBlockSize();
        }
        return blockSize;
    }

    static long blockCount(StatFs stat) {
        long count = 0;
        if (Build.VERSION.SDK_INT >= 18) {
            count = stat.getBlockCountLong();
        } else {
            count = stat.getBlockCount();
        }
        return count;
    }

    static long availableBlocks(StatFs stat) {
        long count = 0;
        if (Build.VERSION.SDK_INT >= 18) {
            count = stat.getAvailableBlocksLong();
        } else {
            count = stat.getAvailableBlocks();
        }
        return count;
    }
}
