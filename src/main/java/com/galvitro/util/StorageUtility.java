package com.galvitro.util;

import android.os.Environment;

public class StorageUtility {

    /**
     * Get free space of device storage
     *
     * @return free space
     */
    public static long getDeviceStorageCapacity() {
        // Free bytes on the data partition. File.getFreeSpace can count space the app itself
        // cannot use.
        return Environment.getDataDirectory().getFreeSpace();
    }

    /**
     * Is it possible to save the data to device storage
     *
     * @param fileSize file size
     * @return possible to save or not
     */
    public static boolean canSavedToDevice(long fileSize) {
        long deviceStorageFreeSize = getDeviceStorageCapacity();
        // The comparison is strict, so a file exactly the size of the free space is reported as
        // not fitting.
        return fileSize < deviceStorageFreeSize;
    }
}
