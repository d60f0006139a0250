/*
 * Estimates how many seconds of recording are left. The estimate comes from the free space on the
 * current volume and, once an output file is set, from a byte cap on that file. getRemainingTime
 * depends on setBitrate and setOutputFile, and it updates the state that getState returns. reset
 * clears the timestamps and picks up the current volume again. hasFreeSpace checks on its own for
 * more than the 5 MB reserve.
 */
package cn.talletia.recorder;

import android.os.StatFs;
import android.util.Log;

import java.io.File;

/**
 * Calculates remaining recording time based on available disk space and
 * optionally a maximum recording file size.
 */

class StorageSpaceEstimator {
    /**
     * 5 MB, or 5,242,880 bytes, kept back from the free space in every check.
     */
    private static final long LOW_STORAGE_THRESHOLD = 1024 * 1024 * 5;

    private long maxFileBytes;
    /**
     * 0 until the first estimate. 2 when free space is the limit or no file is set, and 1 when the
     * file cap is the limit. It is left unchanged when the free space is within the reserve.
     */
    private int state = 0;
    private int bytesPerSecond;
    private File dataFile;
    StorageHelper storage = null;
    public StorageSpaceEstimator(StorageHelper storage) {
    	this.storage = storage;
        String path = this.storage.getCurrentVolumePath();
        storageDir = new File(path);
    }

    /**
     * Each reading is stored with the time it last changed, so between changes the estimate counts
     * down by elapsed seconds instead of staying flat.
     */
    private long lastAvailableBlocks;
    private long freeSpaceTimestamp;
    private long lastFileLength;
    private long fileSizeTimestamp;

    private File storageDir;

    public void reset() {
    	state = 0;
        freeSpaceTimestamp = -1;
        fileSizeTimestamp = -1;
        String path = storage.getCurrentVolumePath();
        storageDir = new File(path);
    }

    public void setBitrate(int bits_per_second) {
    	bytesPerSecond = bits_per_second / 8;
    }

    public void setOutputFile(File file, long max_file_bytes) {
    	dataFile = file;
    	maxFileBytes = max_file_bytes;
    }

    /**
     * Calculate remaining recording time
     */
    public long getRemainingTime() {
        StatFs statfs = new StatFs(storageDir.getAbsolutePath());

        long availableBlocks = statfs.getAvailableBlocks();
        long blockSize = statfs.getBlockSize();
        long curTime = System.currentTimeMillis();

        // A timestamp of -1, set by reset, makes the current reading the new baseline.
        if (freeSpaceTimestamp == -1 || availableBlocks != lastAvailableBlocks) {
            freeSpaceTimestamp = curTime;
            lastAvailableBlocks = availableBlocks;
        }

        long fileSize = 0;
        long remainingFileBytes = 0;

        // For example, 1000 free blocks of 4096 bytes give 4,096,000 - 5,242,880, which is below
        // zero, so 0 is returned.
        long storageSpace = blockSize * lastAvailableBlocks - LOW_STORAGE_THRESHOLD;

        long remainingSeconds = 0;

        if (storageSpace > 0) {
            try {
                // A bytesPerSecond of 0 throws ArithmeticException here. It is caught, and the
                // result starts from 0.
                remainingSeconds = storageSpace / bytesPerSecond;
            } catch (Exception e) {
                e.printStackTrace();
            }

            // For example, 10,000,000 spare bytes at 16000 B/s give 625 s, and 30 s with no change
            // in block count leave 595 s.
            remainingSeconds -= (curTime - freeSpaceTimestamp) / 1000;

            if (dataFile == null) {
                state = 2;
            } else {
                // The length is read again from disk on each call, and File.length gives 0 while
                // the file does not exist.
                dataFile = new File(dataFile.getAbsolutePath());
                fileSize = dataFile.length();

                if (fileSizeTimestamp == -1 || fileSize != lastFileLength) {
                    fileSizeTimestamp = curTime;
                    lastFileLength = fileSize;
                }

                remainingFileBytes = maxFileBytes - fileSize;
                // One extra second is kept back. For example, a 1,600,000 byte cap on an empty
                // file at 16000 B/s gives 100 - 0 - 1 = 99 s. With no bitrate the cap gives 0 s, as
                // the free space does above.
                long fileSeconds = (bytesPerSecond == 0 ? 0 : remainingFileBytes / bytesPerSecond)
                        - (curTime - fileSizeTimestamp) / 1000 - 1;
                // 2: limited by free space, 1: limited by the maximum file size
                state = (remainingSeconds < fileSeconds) ? 2 : 1;
                remainingSeconds = Math.min(remainingSeconds, fileSeconds);
            }
        }
        return remainingSeconds;
    }

    public int getState() {
        return state;
    }

    /**
     * free space must > 5M
     * 
     * @return boolean
     */
    public boolean hasFreeSpace() {
        StatFs statfs = new StatFs(storageDir.getAbsolutePath());
        long availableBlocks = statfs.getAvailableBlocks();
        long blockSize = statfs.getBlockSize();

        // Uses the same reserve but reads the free space fresh each time, with no timestamps.
        // Exactly 5 MB free returns false.
        long availableSpace = blockSize * availableBlocks - LOW_STORAGE_THRESHOLD;
        Log.e("SoundRecorder", "mAvailableSpace=" +availableSpace);
        if (availableSpace > 0) {
            return true;
        } else {
            return false;
        }

    }
}
