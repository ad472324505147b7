package com.galvitro.api.util;

import android.content.Context;

import com.galvitro.R;
import com.galvitro.api.entity.FirmwareInfo;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.List;

public class FirmUpManager {

    /**
     * TAG
     */
    private static final String TAG = "FirmUpManager";

    /**
     * firm version 1.00.1
     */
    private static final String FIRM_1001 = "1.00.1";

    /**
     * firm version 1.00.2
     */
    private static final String FIRM_1002 = "1.00.2";

    /**
     * Number of bytes in a megabyte.
     */
    private static final int MB_SIZE = 1024 * 1024;

    /**
     * Firm file filter. Select firm file.
     */
    private static FilenameFilter firmFileFilter = new FilenameFilter() {
        @Override
        public boolean accept(File file, String name) {
            // Case-sensitive suffix match, so ".FRM" files are not picked up.
            return name.endsWith(".frm");
        }
    };

    /**
     * Whether a capacity check is required for the firm version on the camera.
     *
     * @param cameraFirmInfo Information about the firm version currently installed on the camera.
     * @return required or not.
     */
    public static boolean capacityCheckRequired(FirmwareInfo cameraFirmInfo) {
        boolean capacityCheckRequired = false;
        String cameraSideVersion = cameraFirmInfo.getVersion();
        // Exact string match on these two versions only. Any other version, including "1.00.10",
        // needs no check.
        if (cameraSideVersion.equals(FIRM_1001) || cameraSideVersion.equals(FIRM_1002)) {
            capacityCheckRequired = true;
        }
        return capacityCheckRequired;
    }


    /**
     * Get units of size
     *
     * @param context
     * @param byteSize byte size.
     * @return String value of specified byte size.
     */
    public static String convertUnitSize(Context context, int byteSize) {
        String result;
        // Sizes are whole megabytes truncated by integer division. Example: 1,572,864 bytes gives
        // "1" plus the unit, and anything under 1,048,576 bytes gives "0".
        if (byteSize < MB_SIZE) {
            result = "0" + context.getString(R.string.unit_mb);
        } else {
            result = String.valueOf(byteSize / MB_SIZE) + context.getString(R.string.unit_mb);
        }
        return result;
    }

    /**
     * get all firm files.
     *
     * @param context
     * @return firm files.
     */
    public static List<File> getFirmFiles(Context context) {
        return Arrays.asList(context.getFilesDir().listFiles(firmFileFilter));
    }

    /**
     * delete all firm files.
     * @param context
     */
    public static void deleteAllFirmFile(Context context) {
        List<File> firmFiles = getFirmFiles(context);
        for (File file : firmFiles) {
            // deleteFile takes a name relative to getFilesDir, which is where getFirmFiles listed
            // these files.
            context.deleteFile(file.getName());
        }
    }

}
