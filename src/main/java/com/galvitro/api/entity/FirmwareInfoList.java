package com.galvitro.api.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class FirmwareInfoList implements Parcelable {

    /**
     * Firm update type.
     */
    public enum FirmUpType {
        /**
         * Ordinals are written to Parcels by FirmwareInfo, so new constants belong at the end.
         */
        FULL,   // Full update type.
        DIFF,   // Diff update type.
        LATEST, // No need to update.
        CANNOT, // Cannot update.
    }

    /**
     * list of firm
     */
    private List<FirmwareInfo> firmwares;

    /**
     * full firm size
     */
    private int fullFirmFileSize;

    /**
     * diff firm size
     */
    private int diffFirmFileSize;

    /**
     * download firm size
     */
    private int downloadFirmFileSize;

    /**
     * Returns latest firm info
     *
     * @return LatestFirm info
     */
    public FirmwareInfo getLatestFirmInfo() {
        // Relies on the list holding the newest firmware at index 0. It throws if the list is
        // empty.
        return firmwares.get(0);
    }

    /**
     * get full firm size
     *
     * @return full firm size
     */
    public int getFullFirmFileSize() {
        return fullFirmFileSize;
    }

    /**
     * set full firm size
     *
     * @param fullFirmFileSize
     */
    public void setFullFirmFileSize(int fullFirmFileSize) {
        this.fullFirmFileSize = fullFirmFileSize;
    }

    /**
     * get diff firm size
     *
     * @return diff firm size
     */
    public int getDiffFirmFileSize() {
        return diffFirmFileSize;
    }

    /**
     * set diff firm size
     *
     * @param diffFirmFileSize
     */
    public void setDiffFirmFileSize(int diffFirmFileSize) {
        this.diffFirmFileSize = diffFirmFileSize;
    }

    /**
     * get download firm size
     *
     * @return download firm size
     */
    public int getDownloadFirmFileSize() {
        return downloadFirmFileSize;
    }

    /**
     * set download firm size
     *
     * @param downloadFirmFileSize
     */
    public void setDownloadFirmFileSize(int downloadFirmFileSize) {
        this.downloadFirmFileSize = downloadFirmFileSize;
    }

    /**
     * get FirmwareInfo by camera side firm name.
     * @param firmName camera side file name.
     * @return FirmwareInfo.
     */
    public FirmwareInfo getFromFileName(String firmName) {
        FirmwareInfo targetFirmInfo = null;
        // Every entry visited gets its fileName set, including ones that do not match. The loop
        // stops at the first hit.
        for (FirmwareInfo firmInfo: firmwares) {
            firmInfo.setFileName(firmName);
            // Full path is checked before the patch path, so a name in both gives FULL with
            // fullFirmFileSize. Returns null when no entry matches.
            if (firmInfo.getFilePath().contains(firmName)) {
                firmInfo.setFileSize(fullFirmFileSize);
                firmInfo.setUpdateType(FirmUpType.FULL);
                targetFirmInfo = firmInfo;
                break;
            } else if (firmInfo.getPatchFilePath().contains(firmName)) {
                firmInfo.setFileSize(diffFirmFileSize);
                firmInfo.setUpdateType(FirmUpType.DIFF);
                targetFirmInfo = firmInfo;
                break;
            }
        }
        return targetFirmInfo;
    }

    /**
     * get FirmwareInfo by firm version.
     * @param version target firm version.
     * @return FirmwareInfo.
     */
    public FirmwareInfo getFromVersion(String version) {
        FirmwareInfo targetFirmInfo = null;
        for (FirmwareInfo firmInfo: firmwares) {
            // contains, not equals: "1.00" also matches "1.00.1". The first entry in list order
            // wins, and the result is null if none match.
            if (firmInfo.getVersion().contains(version)) {
                targetFirmInfo = firmInfo;
                break;
            }
        }
        return targetFirmInfo;
    }
    /**
     * get FirmwareInfo by CameraFirmInfo.
     * @param cameraFirmInfo camera side firm information.
     * @return FirmwareInfo.
     */
    public FirmwareInfo getFromCameraFirmInfo(CameraFirmInfo cameraFirmInfo) {
        FirmwareInfo targetFirmInfo = null;
        for (FirmwareInfo firmInfo: firmwares) {
            if (firmInfo.getVersion().contains(cameraFirmInfo.getFirmwareVersion())) {
                targetFirmInfo = firmInfo;
                break;
            }
        }
        return targetFirmInfo;
    }

    /**
     * Returns update type method
     *
     * @param firmwareInfo target firm.
     * @return FirmUpType update type.
     */
    public FirmUpType checkUpdateType(FirmwareInfo firmwareInfo) {
        FirmUpType firmUpType;
        // Latest revision minus the given one. Example: 10 - 7 = 3 gives FULL, 10 - 9 = 1 gives
        // DIFF. A negative result (the given firmware is newer) is treated as LATEST.
        int minusValue = firmwares.get(0).getRevision() - firmwareInfo.getRevision();
        if (minusValue == 0) {
            firmUpType = FirmUpType.LATEST;
        } else if (minusValue == 1) {
            firmUpType = FirmUpType.DIFF;
        } else if (minusValue > 1) {
            firmUpType = FirmUpType.FULL;
        } else {
            firmUpType = FirmUpType.LATEST;
        }
        return firmUpType;
    }

    /**
     * Returns availability of firm update
     *
     * @param currentFirmInfo currentFirmInfo
     * @return boolean when true this method is latest version.
     */
    public boolean isLatestVersion(FirmwareInfo currentFirmInfo) {
        // A null argument gives false, not an exception. Only an exact revision match counts as
        // latest.
        return (currentFirmInfo != null) && (firmwares.get(0).getRevision()
                - currentFirmInfo.getRevision()) == 0;
    }

    public FirmwareInfoList() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the list is parcelled. The three size fields read back as 0.
        dest.writeList(this.firmwares);
    }

    protected FirmwareInfoList(Parcel in) {
        // The list must exist before readList fills it.
        this.firmwares = new ArrayList<FirmwareInfo>();
        in.readList(this.firmwares, FirmwareInfo.class.getClassLoader());
    }

    public static final Parcelable.Creator<FirmwareInfoList> CREATOR =
            new Parcelable.Creator<FirmwareInfoList>() {
        @Override
        public FirmwareInfoList createFromParcel(Parcel source) {
            return new FirmwareInfoList(source);
        }

        @Override
        public FirmwareInfoList[] newArray(int size) {
            return new FirmwareInfoList[size];
        }
    };
}
