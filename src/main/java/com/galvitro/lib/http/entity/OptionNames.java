/*
 * Builds a set of option-name strings through chained calls. Each builder method adds one fixed
 * name and returns the same instance, so calls like new OptionNames().iso().shutterSpeed() collect
 * several names in one object. Because the class is a HashSet, repeated calls keep a single copy
 * of a name, and iteration order does not follow call order. Three methods read ThetaController's
 * connection status at the moment they are called and pick a name from it, so the set's contents
 * depend on when each method runs.
 */
package com.galvitro.lib.http.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.galvitro.lib.ThetaController;

import java.util.HashSet;

/**
 * Inheriting HashSet lets callers use the whole set API directly; names compare case-sensitively
 * and exactly as written.
 */
public class OptionNames extends HashSet<String> implements Parcelable {


    /**
     * add OptionNames
     * @param addList A list of OptionNames to be set
     */
    public void add(OptionNames addList) {
        // Adds each name with add(String), which has the same effect as addAll. Passing this set
        // to itself adds nothing new and leaves it unchanged, and a null argument throws
        // NullPointerException at the loop.
        for (String name : addList) {
            add(name);
        }
    }

    /**
     * Set OptionNames"clientVersion"
     * @return OptionNames
     */
    public OptionNames clientVersion() {
        add("clientVersion");
        return this;
    }

    public OptionNames captureMode() {
        add("captureMode");
        return this;
    }

    public OptionNames captureInterval() {
        // The status is checked on every call. For example, one call while OSC1_CONNECTED adds
        // "_captureInterval", and a later call under any other status adds "captureInterval",
        // leaving both names in the set.
        if (ThetaController.getConnectionStatus() == ConnectOscApiStatus.OSC1_CONNECTED) {
            add("_captureInterval");
        } else {
            add("captureInterval");
        }
        return this;
    }

    public OptionNames captureIntervalSupport() {
        // Unlike captureInterval, this name always carries the underscore prefix, whatever the
        // connection status.
        add("_captureIntervalSupport");
        return this;
    }

    public OptionNames captureNumber() {
        // Follows the same status rule as captureInterval: "_captureNumber" only when
        // OSC1_CONNECTED, otherwise "captureNumber".
        if (ThetaController.getConnectionStatus() == ConnectOscApiStatus.OSC1_CONNECTED) {
            add("_captureNumber");
        } else {
            add("captureNumber");
        }
        return this;
    }

    public OptionNames captureNumberSupport() {
        add("_captureNumberSupport");
        return this;
    }


    public OptionNames exposureProgram() {
        add("exposureProgram");
        return this;
    }

    public OptionNames exposureProgramSupport() {
        add("exposureProgramSupport");
        return this;
    }

    public OptionNames iso() {
        add("iso");
        return this;
    }
    public OptionNames ssid() {
        add("_ssid");
        return this;
    }

    public OptionNames isoSupport() {
        add("isoSupport");
        return this;
    }

    public OptionNames shutterSpeed() {
        add("shutterSpeed");
        return this;
    }

    public OptionNames shutterSpeedSupport() {
        add("shutterSpeedSupport");
        return this;
    }

    public OptionNames whiteBalance() {
        add("whiteBalance");
        return this;
    }

    public OptionNames whiteBalanceSupport() {
        add("whiteBalanceSupport");
        return this;
    }

    public OptionNames colorTemperature() {
        add("_colorTemperature");
        return this;
    }

    public OptionNames exposureCompensation() {
        add("exposureCompensation");
        return this;
    }

    public OptionNames exposureCompensationSupport() {
        add("exposureCompensationSupport");
        return this;
    }

    public OptionNames fileFormat() {
        add("fileFormat");
        return this;
    }

    public OptionNames fileFormatSupport() {
        add("fileFormatSupport");
        return this;
    }

    public OptionNames remainingSpace() {
        add("remainingSpace");
        return this;
    }

    public OptionNames remainingPictures() {
        add("remainingPictures");
        return this;
    }

    public OptionNames remainingVideos() {
        // Here the two branches differ by more than the prefix. OSC1_CONNECTED adds
        // "_remainingVideos", and every other status adds "remainingVideoSeconds".
        if (ThetaController.getConnectionStatus() == ConnectOscApiStatus.OSC1_CONNECTED) {
            add("_remainingVideos");
        } else {
            add("remainingVideoSeconds");
        }
        return this;
    }

    public OptionNames wdr() {
        // Underscore-prefixed names such as this one are fixed strings and do not depend on the
        // connection status.
        add("_wdr");
        return this;
    }

    public OptionNames zenith() {
        add("_zenith");
        return this;
    }

    public OptionNames filter() {
        add("_filter");
        return this;
    }

    public OptionNames filterSupport() {
        add("_filterSupport");
        return this;
    }

    public OptionNames uvcBitRate(){
        // The mixed-case spelling must be kept exactly, because set lookups and removals match the
        // string case-sensitively.
        add("_UVCBitRate");
        return this;
    }

    public OptionNames sleepDelay() {
        add("sleepDelay");
        return this;
    }

    public OptionNames offDelay() {
        add("offDelay");
        return this;
    }

    public OptionNames wifiPassword() {
        add("wifiPassword");
        return this;
    }

    public OptionNames hdmiReso(){
        add("_HDMIreso");
        return this;
    }

    public OptionNames dateTimeZone() {
        add("dateTimeZone");
        return this;
    }

    public OptionNames exposureDelay() {
        add("exposureDelay");
        return this;
    }

    public OptionNames latestEnabledExposureDelayTime() {
        add("_latestEnabledExposureDelayTime");
        return this;
    }
    public OptionNames shutterVolume() {
        add("_shutterVolume");
        return this;
    }
    public OptionNames compositeShootingTime() {
        add("_compositeShootingTime");
        return this;
    }

    public OptionNames compositeShootingTimeSupport() {
        add("_compositeShootingTimeSupport");
        return this;
    }

    public OptionNames compositeShootingOutputInterval() {
        add("_compositeShootingOutputInterval");
        return this;
    }

    public OptionNames compositeShootingOutputIntervalSupport() {
        add("_compositeShootingOutputIntervalSupport");
        return this;
    }
    public OptionNames autoBracket(){
        add("_autoBracket");
        return this;
    }

    public OptionNames bluetoothPower(){
        add("_bluetoothPower");
        return this;
    }
    public OptionNames gain(){
        add("_gain");
        return this;
    }

    public OptionNames videoStitching() {
        add("videoStitching");
        return this;
    }
    public OptionNames wlanFrequencySupport(){
        add("_wlanFrequencySupport");
        return this;
    }
    public OptionNames wlanFrequency(){
        add("_wlanFrequency");
        return this;
    }
    public OptionNames maxRecordableTime() {
        add("_maxRecordableTime");
        return this;
    }

    public OptionNames username(){
        add("_username");
        return this;
    }
    public OptionNames password(){
        add("_password");
        return this;
    }
    public OptionNames networkType(){
        add("_networkType");
        return this;
    }

    public OptionNames networkTypeSupport(){
        add("_networkTypeSupport");
        return this;
    }

    @Override
    public int describeContents() {
        // Returning 0 declares that the parceled form holds no special objects such as file
        // descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public OptionNames() {

    }

    protected OptionNames(Parcel in) {
    }

    /**
     * Android uses this field to rebuild instances from a Parcel. createFromParcel delegates to
     * the Parcel constructor, and newArray returns an array of the requested size whose slots are
     * all null.
     */
    public static final Parcelable.Creator<OptionNames> CREATOR = new Parcelable.Creator<OptionNames>() {
        @Override
        public OptionNames createFromParcel(Parcel source) {
            return new OptionNames(source);
        }

        @Override
        public OptionNames[] newArray(int size) {
            return new OptionNames[size];
        }
    };
}
