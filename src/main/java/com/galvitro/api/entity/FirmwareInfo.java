/*
 * Holds one firmware entry whose filePath, patchFilePath, revision and version come from JSON
 * through Gson field names, while fileName, updateType and fileSize are filled in later by
 * callers. Its two checkFirmUpType overloads pick an update kind, either by comparing revisions
 * with a candidate entry or by matching a file's name against the full and patch paths. The object
 * moves between Android components as a Parcelable, so writeToParcel and the Parcel constructor
 * must read and write fields in the same order.
 */
package com.galvitro.api.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.File;

/**
 * The string fields start as empty strings, so the contains checks in checkFirmUpType(File) work
 * on a freshly built object.
 */
public class FirmwareInfo implements Parcelable {

    @SerializedName("filePath")
    private String filePath = "";

    @SerializedName("patchFilePath")
    private String patchFilePath = "";

    @SerializedName("revision")
    private int revision = 0;

    @SerializedName("version")
    private String version = "";

    private String fileName;

    private FirmwareInfoList.FirmUpType updateType;

    private int fileSize;

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setPatchFilePath(String patchFilePath) {
        this.patchFilePath = patchFilePath;
    }

    public String getPatchFilePath() {
        return patchFilePath;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    public int getRevision() {
        return revision;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public FirmwareInfoList.FirmUpType getUpdateType() {
        return updateType;
    }

    public void setUpdateType(FirmwareInfoList.FirmUpType updateType) {
        this.updateType = updateType;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int downloadFirmFileSize) {
        this.fileSize = downloadFirmFileSize;
    }

    /**
     * Check if update type and revision number are valid.
     *
     * @param firmware target firm.
     */
    public FirmwareInfoList.FirmUpType checkFirmUpType(FirmwareInfo firmware) {
        FirmwareInfoList.FirmUpType firmUpType;
        if (revision >= firmware.getRevision()) {
            firmUpType = FirmwareInfoList.FirmUpType.LATEST;
        } else {
            // If revision number difference is 1, target both full and diff type.
            if (firmware.getRevision() - revision == 1) {
                if (firmware.getUpdateType() == FirmwareInfoList.FirmUpType.DIFF) {
                    return FirmwareInfoList.FirmUpType.DIFF;
                } else if (firmware.getUpdateType() == FirmwareInfoList.FirmUpType.FULL) {
                    return FirmwareInfoList.FirmUpType.FULL;
                }
            } else {
                // If revision number difference is more than 1, target full type.
                if (firmware.getUpdateType() == FirmwareInfoList.FirmUpType.FULL) {
                    return FirmwareInfoList.FirmUpType.FULL;
                }
            }
            // Reached when the candidate's type is null, LATEST or CANNOT, or is DIFF with a gap
            // above 1.
            firmUpType = FirmwareInfoList.FirmUpType.CANNOT;
        }
        return firmUpType;
    }

    public FirmwareInfoList.FirmUpType checkFirmUpType(File firmware) {
        // Substring match, so a file named "a.frm" matches any path ending in "/a.frm". The full
        // path is checked first, so a name found in both paths gives FULL.
        if (filePath.contains(firmware.getName())) {
            return FirmwareInfoList.FirmUpType.FULL;
        } else if (patchFilePath.contains(firmware.getName())) {
            return FirmwareInfoList.FirmUpType.DIFF;
        } else {
            return FirmwareInfoList.FirmUpType.CANNOT;
        }
    }

    public FirmwareInfo() {
    }

    @Override
    public int describeContents() {
        // 0 tells the framework the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.filePath);
        dest.writeString(this.patchFilePath);
        dest.writeInt(this.revision);
        dest.writeString(this.version);
        dest.writeString(this.fileName);
        // The enum is stored as its ordinal, with -1 for null, so the order of FirmUpType
        // constants must match between writer and reader.
        dest.writeInt(this.updateType == null ? -1 : this.updateType.ordinal());
    }

    protected FirmwareInfo(Parcel in) {
        this.filePath = in.readString();
        this.patchFilePath = in.readString();
        this.revision = in.readInt();
        this.version = in.readString();
        this.fileName = in.readString();
        int tmpUpdateType = in.readInt();
        // Turns the stored ordinal back into a constant by indexing values(); -1 restores null.
        this.updateType = tmpUpdateType == -1 ? null :
                FirmwareInfoList.FirmUpType.values()[tmpUpdateType];
    }

    /**
     * The Parcelable framework uses this static CREATOR to rebuild single objects and arrays from
     * a Parcel.
     */
    public static final Creator<FirmwareInfo> CREATOR = new Creator<FirmwareInfo>() {
        @Override
        public FirmwareInfo createFromParcel(Parcel source) {
            return new FirmwareInfo(source);
        }

        @Override
        public FirmwareInfo[] newArray(int size) {
            return new FirmwareInfo[size];
        }
    };
}
