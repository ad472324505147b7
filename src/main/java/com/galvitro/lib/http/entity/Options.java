/*
 * Holds one set of camera option values and their lists of supported values, filled through
 * setters (most of them chainable) and passed between Android components as a Parcel. Three
 * options (capture interval, capture number and remaining videos) each keep one slot for an
 * OSC1_CONNECTED status and one for any other status. Their accessors pick a slot by reading
 * ThetaController.getConnectionStatus() on every call, so a value written under one status is not
 * seen under the other. update merges another instance into this one, skipping nulls.
 * writeToParcel and the Parcel constructor must handle the same fields in the same order, and
 * CREATOR rebuilds instances through that constructor.
 */
package com.galvitro.lib.http.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.galvitro.lib.ThetaController;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A new instance starts with every field null, and null stands for "not set": update skips null
 * fields of its argument, and the boxed values keep null across a Parcel round trip.
 */
public class Options implements Parcelable {

    /**
     * Set either directly or by picking from a candidate list according to the connection status
     * at the time of the call.
     */
    private String captureMode;
    private Integer exposureProgram;
    private List<Integer> exposureProgramSupport;
    private Integer iso;
    private List<Integer> isoSupport;
    private Double shutterSpeed;
    private List<Double> shutterSpeedSupport;

    private Double exposureCompensation;
    private List<Double> exposureCompensationSupport;

    private String whiteBalance;
    private String[] whiteBalanceSupport;
    private Integer _colorTemperature;
    private String _filter;
    private String[] _filterSupport;
    private Date dateTimeZone;

    /**
     * _captureInterval is the slot used while the status is OSC1_CONNECTED and captureInterval the
     * slot for any other status. Only getCaptureInterval and setCaptureInterval choose between
     * them; update and the Parcel code always carry both.
     */
    private Integer _captureInterval;
    private Integer captureInterval;
    private CaptureIntervalSupport _captureIntervalSupport;

    /**
     * Same split as the capture interval pair: _captureNumber is read and written under
     * OSC1_CONNECTED, captureNumber under any other status, and update and the Parcel code carry
     * both.
     */
    private Integer _captureNumber;
    private Integer captureNumber;
    private CaptureNumberSupport _captureNumberSupport;

    private FileFormat fileFormat;
    private List<FileFormat> fileFormatSupport;
    private Long remainingSpace;
    private Integer remainingPictures;
    /**
     * _remainingVideos is the OSC1_CONNECTED slot and remainingVideoSeconds the slot for other
     * statuses, both reached through getRemainingVideos and setRemainingVideos.
     */
    private Integer _remainingVideos;
    private Integer remainingVideoSeconds;

    /**
     * Neither merged by update nor written to the Parcel, so it is null in any instance built by
     * the Parcel constructor.
     */
    private Integer _maxRecordableTime;

    private Integer sleepDelay;
    private Integer offDelay;

    private GpsInfo gpsInfo;
    /**
     * _ssid, _wlanFrequency and _wlanFrequencySupport are not merged by update and not written to
     * the Parcel, so they come back null after unparcelling.
     */
    private String _ssid;
    private Double _wlanFrequency;
    private List<Double> _wlanFrequencySupport;
    private String wifiPassword;

    private Integer _shutterVolume;
    private Integer exposureDelay;
    private Integer _latestEnabledExposureDelayTime;

    private Integer _compositeShootingTime;
    private CompositeShootingTimeSupport _compositeShootingTimeSupport;

    private Integer _compositeShootingOutputInterval;
    private CompositeShootingOutputIntervalSupport _compositeShootingOutputIntervalSupport;

    private Integer clientVersion;

    private AutoBracket _autoBracket;

    private String _bluetoothPower;

    private String _gain;

    private String videoStitching;
    private String _username;
    private String _password;
    private String _networkType;
    private String[] _networkTypeSupport;

    public Integer getMaxRecordableTime() {
        return _maxRecordableTime;
    }

    /**
     * @param maxRecordableTime maxRecordableTime
     * @return Options
     */
    public Options setMaxRecordableTime(Integer maxRecordableTime) {
        this._maxRecordableTime = maxRecordableTime;
        return this;
    }

    public Double getWlanFrequency() {
        return _wlanFrequency;
    }

    /**
     * @param wlanFrequency frequency
     * @return Options
     */
    public Options setWlanFrequency(Double wlanFrequency) {
        this._wlanFrequency = wlanFrequency;
        return this;
    }

    /**
     * Returns the stored list itself, so a caller that changes it changes this object.
     */
    public List<Double> getWlanFrequencySupport() {
        return _wlanFrequencySupport;
    }

    /**
     * @param wlanFrequencySupport wlanFrequencySupport
     */
    public void setWlanFrequencySupport(List<Double> wlanFrequencySupport) {
        this._wlanFrequencySupport = wlanFrequencySupport;
    }

    public Integer getClientVersion() {
        return clientVersion;
    }

    /**
     * @param clientVersion client api version
     * @return Options
     */
    public Options setClientVersion(Integer clientVersion) {
        this.clientVersion = clientVersion;
        return this;
    }

    public String getCaptureMode() {
        return captureMode;
    }

    /**
     * @param captureMode capture mode
     * @return Options
     */
    public Options setCaptureMode(String captureMode) {
        this.captureMode = captureMode;
        return this;
    }

    /**
     * Picks the first entry for an OSC 1 connection, the second otherwise.
     *
     * @param captureModeSupport capture mode candidates
     * @return Options
     */
    public Options setCaptureMode(List<String> captureModeSupport) {
        // The status is read at call time and the list is indexed without a size check. For
        // candidates ["a", "b"], OSC1_CONNECTED gives "a" and any other status gives "b". Outside
        // OSC 1 a list with fewer than two entries makes get(1) throw IndexOutOfBoundsException,
        // and a null list throws NullPointerException under every status.
        if (ThetaController.getConnectionStatus() == ConnectOscApiStatus.OSC1_CONNECTED) {
            this.captureMode = captureModeSupport.get(0);
        } else {
            this.captureMode = captureModeSupport.get(1);
        }
        return this;
    }

    public Integer getExposureProgram() {
        return exposureProgram;
    }

    /**
     * @param exposureProgram exposure program
     * @return Options
     */
    public Options setExposureProgram(Integer exposureProgram) {
        this.exposureProgram = exposureProgram;
        return this;
    }

    /**
     * Returns the stored reference with no copy; the same holds for every getter of a support list
     * or array in this class.
     */
    public List<Integer> getExposureProgramSupport() {
        return exposureProgramSupport;
    }

    /**
     * @param exposureProgramSupport exposureProgramSupport
     * @return Options
     */
    public Options setExposureProgramSupport(List<Integer> exposureProgramSupport) {
        this.exposureProgramSupport = exposureProgramSupport;
        return this;
    }

    public Integer getIso() {
        return iso;
    }

    /**
     * @param iso iso
     * @return Options
     */
    public Options setIso(Integer iso) {
        this.iso = iso;
        return this;
    }

    public List<Integer> getIsoSupport() {
        return isoSupport;
    }

    /**
     * @param isoSupport iso support
     * @return Options
     */
    public Options setIsoSupport(List<Integer> isoSupport) {
        this.isoSupport = isoSupport;
        return this;
    }

    public Double getShutterSpeed() {
        return shutterSpeed;
    }

    /**
     * @param shutterSpeed shutter speed
     * @return Options
     */
    public Options setShutterSpeed(Double shutterSpeed) {
        this.shutterSpeed = shutterSpeed;
        return this;
    }

    public List<Double> getShutterSpeedSupport() {
        return shutterSpeedSupport;
    }

    /**
     * @param shutterSpeedSupport shutterSpeedSupport
     * @return Options
     */
    public Options setShutterSpeedSupport(List<Double> shutterSpeedSupport) {
        this.shutterSpeedSupport = shutterSpeedSupport;
        return this;
    }

    public Double getExposureCompensation() {
        return exposureCompensation;
    }

    /**
     * @param exposureCompensation exposure compensation
     * @return Options
     */
    public Options setExposureCompensation(Double exposureCompensation) {
        this.exposureCompensation = exposureCompensation;
        return this;
    }

    public List<Double> getExposureCompensationSupport() {
        return exposureCompensationSupport;
    }

    /**
     * @param exposureCompensationSupport exposureCompensationSupport
     * @return Options
     */
    public Options setExposureCompensationSupport(List<Double> exposureCompensationSupport) {
        this.exposureCompensationSupport = exposureCompensationSupport;
        return this;
    }

    public String getWhiteBalance() {
        return whiteBalance;
    }

    /**
     * @param whiteBalance whiteBalance
     * @return Options
     */
    public Options setWhiteBalance(String whiteBalance) {
        this.whiteBalance = whiteBalance;
        return this;
    }

    public String[] getWhiteBalanceSupport() {
        return whiteBalanceSupport;
    }

    /**
     * @param whiteBalanceSupport whiteBalanceSupport
     * @return Options
     */
    public Options setWhiteBalanceSupport(String[] whiteBalanceSupport) {
        this.whiteBalanceSupport = whiteBalanceSupport;
        return this;
    }

    public Integer getColorTemperature() {
        return _colorTemperature;
    }

    /**
     * @param colorTemperature colorTemperature
     * @return Options
     */
    public Options setColorTemperature(Integer colorTemperature) {
        this._colorTemperature = colorTemperature;
        return this;
    }

    /**
     * Carried through the Parcel as epoch milliseconds, but update never merges it, so it keeps
     * its value when another Options is merged in.
     */
    public Date getDateTimeZone() {
        return dateTimeZone;
    }

    /**
     * @param dateTimeZone dateTimeZone
     * @return Options
     */
    public Options setDateTimeZone(Date dateTimeZone) {
        this.dateTimeZone = dateTimeZone;
        return this;
    }

    /**
     * The slot is chosen when the getter runs, not when the value was stored. If
     * setCaptureInterval(10) ran under OSC1_CONNECTED, this returns 10 while that status lasts.
     * Once the status changes, it returns captureInterval, which stays null unless it was set
     * under that status or copied in by update.
     */
    public Integer getCaptureInterval() {
        return (ThetaController.getConnectionStatus() == ConnectOscApiStatus.OSC1_CONNECTED) ? _captureInterval : captureInterval;
    }

    /**
     * @param captureInterval capture interval
     * @return Options
     */
    public Options setCaptureInterval(Integer captureInterval) {
        // Writes only the slot for the current status and leaves the other slot unchanged, so a
        // stale value can remain there and reappear if the status changes back.
        if (ThetaController.getConnectionStatus() == ConnectOscApiStatus.OSC1_CONNECTED) {
            this._captureInterval = captureInterval;
        } else {
            this.captureInterval = captureInterval;
        }
        return this;
    }

    /**
     * Same status-based choice as getCaptureInterval: _captureNumber under OSC1_CONNECTED,
     * captureNumber otherwise.
     */
    public Integer getCaptureNumber() {
        return (ThetaController.getConnectionStatus() == ConnectOscApiStatus.OSC1_CONNECTED) ? _captureNumber : captureNumber;
    }

    /**
     * @param captureNumber capture number
     * @return Options
     */
    public Options setCaptureNumber(Integer captureNumber) {
        // Stores into the slot for the current status only; the other slot keeps whatever it held
        // before.
        if (ThetaController.getConnectionStatus() == ConnectOscApiStatus.OSC1_CONNECTED) {
            this._captureNumber = captureNumber;
        } else {
            this.captureNumber = captureNumber;
        }
        return this;
    }

    /**
     * @return FileFormat
     */
    public FileFormat getFileFormat() {
        return fileFormat;
    }

    /**
     * @return List of FileFormat
     */
    public List<FileFormat> getFileFormatSupport() {
        return fileFormatSupport;
    }

    /**
     * @param fileFormatSupport file format support
     */
    public void setFileFormatSupport(List<FileFormat> fileFormatSupport) {
        this.fileFormatSupport = fileFormatSupport;
    }

    /**
     * @param fileFormat file format
     * @return Options
     */
    public Options setFileFormat(FileFormat fileFormat) {
        this.fileFormat = fileFormat;
        return this;
    }

    /**
     * @return remaining space
     */
    public Long getRemainingSpace() {
        return remainingSpace;
    }

    /**
     * @param remainingSpace remaining space
     * @return Options
     */
    public Options setRemainingSpace(Long remainingSpace) {
        this.remainingSpace = remainingSpace;
        return this;
    }

    /**
     * @return remaining pictures
     */
    public Integer getRemainingPictures() {
        return remainingPictures;
    }

    /**
     * @param remainingPictures remaining pictures
     * @return Options
     */
    public Options setRemainingPictures(Integer remainingPictures) {
        this.remainingPictures = remainingPictures;
        return this;
    }

    /**
     * @return Remaining capture video time
     */
    public Integer getRemainingVideos() {
        // Under OSC1_CONNECTED this returns _remainingVideos; under any other status it returns
        // remainingVideoSeconds. A value stored under one status reads as null under the other
        // unless update filled it.
        return (ThetaController.getConnectionStatus() == ConnectOscApiStatus.OSC1_CONNECTED) ? _remainingVideos : remainingVideoSeconds;
    }

    /**
     * @param remainingVideoSeconds Remaining capture video time
     * @return Options
     */
    public Options setRemainingVideos( Integer remainingVideoSeconds ) {
        // The parameter lands in _remainingVideos when the status is OSC1_CONNECTED and in
        // remainingVideoSeconds otherwise.
        if (ThetaController.getConnectionStatus() == ConnectOscApiStatus.OSC1_CONNECTED) {
            this._remainingVideos = remainingVideoSeconds;
        } else {
            this.remainingVideoSeconds = remainingVideoSeconds;
        }
        return this;
    }

    /**
     * Unlike the interval values, the support object has a single slot that does not depend on the
     * connection status.
     */
    public CaptureIntervalSupport getCaptureIntervalSupport() {
        return _captureIntervalSupport;
    }

    /**
     * @param captureIntervalSupport captureIntervalSupport
     * @return Options
     */
    public Options setCaptureIntervalSupport(CaptureIntervalSupport captureIntervalSupport) {
        this._captureIntervalSupport = captureIntervalSupport;
        return this;
    }

    public CaptureNumberSupport getCaptureNumberSupport() {
        return _captureNumberSupport;
    }

    /**
     * @param captureNumberSupport captureNumberSupport
     * @return Options
     */
    public Options setCaptureNumberSupport(CaptureNumberSupport captureNumberSupport) {
        this._captureNumberSupport = captureNumberSupport;
        return this;
    }

    /**
     * @return sleep delay
     */
    public Integer getSleepDelay() {
        return sleepDelay;
    }

    /**
     * @param sleepDelay sleep delay
     * @return Options
     */
    public Options setSleepDelay(Integer sleepDelay) {
        this.sleepDelay = sleepDelay;
        return this;
    }

    /**
     * @return off delay
     */
    public Integer getOffDelay() {
        return offDelay;
    }

    /**
     * @param offDelay off delay
     * @return Options
     */
    public Options setOffDelay(Integer offDelay) {
        this.offDelay = offDelay;
        return this;
    }

    /**
     * @return GpsInfo
     */
    public GpsInfo getGpsInfo() {
        return gpsInfo;
    }

    /**
     * @param gpsInfo GpsInfo
     * @return Options
     */
    public Options setGpsInfo(GpsInfo gpsInfo) {
        this.gpsInfo = gpsInfo;
        return this;
    }

    public String getSsid() {
        return _ssid;
    }

    /**
     * @param ssid SSID
     */
    public void setSsid(String ssid) {
        this._ssid = ssid;
    }

    /**
     * @return wifiPassword
     */
    public String getWifiPassword() {
        return wifiPassword;
    }

    /**
     * @param wifiPassword wifiPassword
     * @return Options
     */
    public Options setWifiPassword(String wifiPassword) {
        this.wifiPassword = wifiPassword;
        return this;
    }

    public String getFilter() {
        return _filter;
    }

    /**
     * @param filter filter
     * @return Options
     */
    public Options setFilter(String filter) {
        this._filter = filter;
        return this;
    }

    public String[] getFilterSupport() {
        return _filterSupport;
    }

    /**
     * @param filterSupport filterSupport
     */
    public void setFilterSupport(String[] filterSupport) {
        this._filterSupport = filterSupport;
    }

    public Integer getShutterVolume() {
        return _shutterVolume;
    }

    /**
     * @param shutterVolume shutterVolume
     * @return Options
     */
    public Options setShutterVolume(Integer shutterVolume) {
        this._shutterVolume = shutterVolume;
        return this;
    }

    public Integer getExposureDelay() {
        return exposureDelay;
    }

    /**
     * @param exposureDelay exposureDelay
     * @return Options
     */
    public Options setExposureDelay(Integer exposureDelay) {
        this.exposureDelay = exposureDelay;
        return this;
    }

    public Integer getLatestEnabledExposureDelayTime() {
        return _latestEnabledExposureDelayTime;
    }

    /**
     * Returns void and is not chainable, yet update does merge this field and it is parcelled.
     */
    public void setLatestEnabledExposureDelayTime(Integer latestEnabledExposureDelayTime) {
        this._latestEnabledExposureDelayTime = latestEnabledExposureDelayTime;
    }
    public Integer getCompositeShootingTime() {
        return _compositeShootingTime;
    }

    /**
     * @param compositeShootingTime compositeShootingTime
     * @return Options
     */
    public Options setCompositeShootingTime(Integer compositeShootingTime) {
        this._compositeShootingTime = compositeShootingTime;
        return this;
    }

    public CompositeShootingTimeSupport getCompositeShootingTimeSupport() {
        return _compositeShootingTimeSupport;
    }

    /**
     * @param compositeShootingTimeSupport compositeShootingTimeSupport
     */
    public void setCompositeShootingTimeSupport(CompositeShootingTimeSupport compositeShootingTimeSupport) {
        this._compositeShootingTimeSupport = compositeShootingTimeSupport;
    }

    public Integer getCompositeShootingOutputInterval() {
        return _compositeShootingOutputInterval;
    }

    /**
     * @param compositeShootingOutputInterval compositeShootingOutputInterval
     * @return Options
     */
    public Options setCompositeShootingOutputInterval(Integer compositeShootingOutputInterval) {
        this._compositeShootingOutputInterval = compositeShootingOutputInterval;
        return this;
    }

    public CompositeShootingOutputIntervalSupport getCompositeShootingOutputIntervalSupport() {
        return _compositeShootingOutputIntervalSupport;
    }

    /**
     * @param compositeShootingOutputIntervalSupport compositeShootingOutputIntervalSupport
     */
    public void setCompositeShootingOutputIntervalSupport(CompositeShootingOutputIntervalSupport compositeShootingOutputIntervalSupport) {
        this._compositeShootingOutputIntervalSupport = compositeShootingOutputIntervalSupport;
    }

    /**
     * @return autoBracket
     */
    public AutoBracket getAutoBracket() {
        return _autoBracket;
    }

    /**
     * @param autoBracket autoBracket
     * @return Options
     */
    public Options setAutoBracket(AutoBracket autoBracket) {
        this._autoBracket = autoBracket;
        return this;
    }

    /**
     * @param bluetoothPower bluetoothPower
     * @return Options
     */
    public Options setBluetoothPower(String bluetoothPower) {
        this._bluetoothPower = bluetoothPower;
        return this;
    }

    /**
     * @return bluetoothPower
     */
    public String getBluetoothPower() {
        return _bluetoothPower;
    }

    /**
     * @param gain gain
     * @return Options
     */
    public Options setGain(String gain) {
        this._gain = gain;
        return this;
    }

    /**
     * @return gain
     */
    public String getGain() {
        return _gain;
    }

    /**
     * @param videoStitching video stitching
     * @return Options
     */
    public Options setVideoStitching(String videoStitching) {
        this.videoStitching = videoStitching;
        return this;
    }

    /**
     * @return video stitching
     */
    public String getVideoStitching() {
        return videoStitching;
    }

    /**
     * @param username username
     * @return Options
     */
    public Options setUsername(String username) {
        this._username = username;
        return this;
    }

    /**
     * @return username
     */
    public String getUsername() {
        return _username;
    }

    /**
     * @param password password
     * @return Options
     */
    public Options setPassword(String password) {
        this._password = password;
        return this;
    }

    /**
     * @return password
     */
    public String getPassword() {
        return _password;
    }

    /**
     * @param networkType networkType
     * @return Options
     */
    public Options setNetworkType(String networkType) {
        this._networkType = networkType;
        return this;
    }

    /**
     * @return networkType
     */
    public String getNetworkType() {
        return _networkType;
    }

    /**
     * @param networkTypeSupport networkTypeSupport
     * @return Options
     */
    public Options setNetworkTypeSupport(String[] networkTypeSupport) {
        this._networkTypeSupport = networkTypeSupport;
        return this;
    }

    public String[] getNetworkTypeSupport() {
        return _networkTypeSupport;
    }

    /**
     * Copies every checked field of options that is non-null onto this instance, so a partially
     * filled Options can be merged without wiping values. If this holds iso 100 and options holds
     * iso null and a whiteBalance, iso stays 100 and whiteBalance is replaced. A null can
     * therefore never clear a value here. The support lists and arrays, the support objects,
     * dateTimeZone, _ssid, the wlan frequency fields and _maxRecordableTime are not merged. A null
     * argument throws NullPointerException on the first field access.
     */
    protected void update(Options options) {
        if (options.captureMode != null) {
            this.captureMode = options.captureMode;
        }
        if (options.exposureProgram != null) {
            this.exposureProgram = options.exposureProgram;
        }
        if(options.iso != null) {
            this.iso = options.iso;
        }
        if (options.shutterSpeed != null) {
            this.shutterSpeed = options.shutterSpeed;
        }
        if (options.exposureCompensation != null) {
            this.exposureCompensation = options.exposureCompensation;
        }
        if (options.whiteBalance != null) {
            this.whiteBalance = options.whiteBalance;
        }
        if (options._colorTemperature != null) {
            this._colorTemperature = options._colorTemperature;
        }

        if(options._filter != null){
            this._filter = options._filter;
        }
        // Both slots of each status-split pair are copied without checking the connection status,
        // so the result is the same under any status.
        if(options._captureInterval != null){
            this._captureInterval = options._captureInterval;
        }
        if(options.captureInterval != null){
            this.captureInterval = options.captureInterval;
        }
        if(options._captureNumber != null){
            this._captureNumber = options._captureNumber;
        }
        if(options.captureNumber != null){
            this.captureNumber = options.captureNumber;
        }
        // Object values such as fileFormat, gpsInfo and _autoBracket are assigned as references,
        // so after the merge both instances point at the same object.
        if (options.fileFormat != null) {
            this.fileFormat = options.fileFormat;
        }
        if (options.remainingSpace != null) {
            this.remainingSpace = options.remainingSpace;
        }
        if (options.remainingPictures != null) {
            this.remainingPictures = options.remainingPictures;
        }
        if (options._remainingVideos != null) {
            this._remainingVideos = options._remainingVideos;
        }
        if (options.remainingVideoSeconds != null) {
            this.remainingVideoSeconds = options.remainingVideoSeconds;
        }
        if (options.sleepDelay != null) {
            this.sleepDelay = options.sleepDelay;
        }
        if (options.offDelay != null) {
            this.offDelay = options.offDelay;
        }
        if (options.gpsInfo != null) {
            this.gpsInfo = options.gpsInfo;
        }
        if (options.wifiPassword != null) {
            this.wifiPassword = options.wifiPassword;
        }
        if (options._shutterVolume != null) {
            this._shutterVolume = options._shutterVolume;
        }
        if (options.exposureDelay != null) {
            this.exposureDelay = options.exposureDelay;
        }
        if (options._latestEnabledExposureDelayTime != null) {
            this._latestEnabledExposureDelayTime = options._latestEnabledExposureDelayTime;
        }
        if (options._compositeShootingTime != null) {
            this._compositeShootingTime = options._compositeShootingTime;
        }
        if (options._compositeShootingOutputInterval != null) {
            this._compositeShootingOutputInterval = options._compositeShootingOutputInterval;
        }
        if (options.clientVersion != null) {
            this.clientVersion = options.clientVersion;
        }
        if (options._autoBracket != null) {
            this._autoBracket = options._autoBracket;
        }
        if (options._bluetoothPower != null) {
            this._bluetoothPower = options._bluetoothPower;
        }
        if (options._gain != null) {
            this._gain = options._gain;
        }
        if (options.videoStitching != null) {
            this.videoStitching = options.videoStitching;
        }
        if (options._username != null) {
            this._username = options._username;
        }
        if (options._password != null) {
            this._password = options._password;
        }
        if (options._networkType != null) {
            this._networkType = options._networkType;
        }
    }

    /**
     * Returns 0 because none of the written fields is flagged as holding a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The sequence of writes is the wire format. The Parcel constructor reads the same fields in
     * the same order, and nothing in the stream marks the boundaries between fields, so inserting,
     * removing or reordering a line here without the matching change there shifts every later
     * read.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.captureMode);
        // writeValue tags each boxed value with its type, so a null Integer, Double or Long is
        // read back as null by readValue rather than as zero.
        dest.writeValue(this.exposureProgram);
        // List fields go through writeList. The constructor reads them into freshly created
        // ArrayLists, using the element class loader.
        dest.writeList(this.exposureProgramSupport);
        dest.writeValue(this.iso);
        dest.writeList(this.isoSupport);
        dest.writeValue(this.shutterSpeed);
        dest.writeList(this.shutterSpeedSupport);
        dest.writeValue(this.exposureCompensation);
        dest.writeList(this.exposureCompensationSupport);
        dest.writeString(this.whiteBalance);
        dest.writeStringArray(this.whiteBalanceSupport);
        dest.writeValue(this._colorTemperature);
        dest.writeString(this._filter);
        dest.writeStringArray(this._filterSupport);
        // A Date is stored as its millisecond value, and -1 stands for a null date; the
        // constructor maps -1 back to null.
        dest.writeLong(this.dateTimeZone != null ? this.dateTimeZone.getTime() : -1);
        dest.writeValue(this._captureInterval);
        dest.writeValue(this.captureInterval);
        // writeParcelable accepts null, and the matching readParcelable then returns null. Each
        // such field is read with its own class's loader.
        dest.writeParcelable(this._captureIntervalSupport, flags);
        dest.writeValue(this._captureNumber);
        dest.writeValue(this.captureNumber);
        dest.writeParcelable(this._captureNumberSupport, flags);
        dest.writeParcelable(this.fileFormat, flags);
        dest.writeList(this.fileFormatSupport);
        dest.writeValue(this.remainingSpace);
        dest.writeValue(this.remainingPictures);
        dest.writeValue(this._remainingVideos);
        dest.writeValue(this.remainingVideoSeconds);
        dest.writeValue(this.sleepDelay);
        dest.writeValue(this.offDelay);
        dest.writeParcelable(this.gpsInfo, flags);
        // Written as a plain string, and the username and password fields further down are written
        // the same way.
        dest.writeString(this.wifiPassword);
        dest.writeValue(this._shutterVolume);
        dest.writeValue(this.exposureDelay);
        dest.writeValue(this._latestEnabledExposureDelayTime);
        dest.writeValue(this._compositeShootingTime);
        dest.writeParcelable(this._compositeShootingTimeSupport, flags);
        dest.writeValue(this._compositeShootingOutputInterval);
        dest.writeParcelable(this._compositeShootingOutputIntervalSupport, flags);
        dest.writeValue(this.clientVersion);
        dest.writeParcelable(this._autoBracket, flags);
        dest.writeString(this._bluetoothPower);
        dest.writeString(this._gain);
        dest.writeString(this.videoStitching);
        dest.writeString(this._username);
        dest.writeString(this._password);
        dest.writeString(this._networkType);
        // Last field of the stream. A new field needs a write here and a read at the same position
        // at the end of the Parcel constructor.
        dest.writeStringArray(_networkTypeSupport);
    }

    /**
     * Builds an empty instance with every field null, for filling through the setters or as the
     * target of update.
     */
    public Options() {
    }

    /**
     * Used only through CREATOR. Reads fields in exactly the order writeToParcel wrote them, so
     * both methods must change together.
     */
    protected Options(Parcel in) {
        this.captureMode = in.readString();
        this.exposureProgram = (Integer) in.readValue(Integer.class.getClassLoader());
        // Each list field is assigned a new ArrayList before readList fills it, so after
        // unparcelling these fields are never null, even if the sender's list was null.
        this.exposureProgramSupport = new ArrayList<Integer>();
        in.readList(this.exposureProgramSupport, Integer.class.getClassLoader());
        this.iso = (Integer) in.readValue(Integer.class.getClassLoader());
        this.isoSupport = new ArrayList<Integer>();
        in.readList(this.isoSupport, Integer.class.getClassLoader());
        this.shutterSpeed = (Double) in.readValue(Double.class.getClassLoader());
        this.shutterSpeedSupport = new ArrayList<Double>();
        in.readList(this.shutterSpeedSupport, Double.class.getClassLoader());
        this.exposureCompensation = (Double) in.readValue(Double.class.getClassLoader());
        this.exposureCompensationSupport = new ArrayList<Double>();
        in.readList(this.exposureCompensationSupport, Double.class.getClassLoader());
        this.whiteBalance = in.readString();
        // createStringArray rebuilds the array written by writeStringArray, and the filter and
        // network type arrays are read the same way.
        this.whiteBalanceSupport = in.createStringArray();
        this._colorTemperature = (Integer) in.readValue(Integer.class.getClassLoader());
        this._filter = in.readString();
        this._filterSupport = in.createStringArray();
        // The raw long is read first so the -1 marker can be told apart from a real time before a
        // Date is built.
        long tmpDateTimeZone = in.readLong();
        this.dateTimeZone = tmpDateTimeZone == -1 ? null : new Date(tmpDateTimeZone);
        this._captureInterval = (Integer) in.readValue(Integer.class.getClassLoader());
        this.captureInterval = (Integer) in.readValue(Integer.class.getClassLoader());
        // Reading with CaptureIntervalSupport's class loader lets readParcelable find that class's
        // creator; a null written by writeParcelable comes back as null.
        this._captureIntervalSupport = in.readParcelable(CaptureIntervalSupport.class.getClassLoader());
        this._captureNumber = (Integer) in.readValue(Integer.class.getClassLoader());
        this.captureNumber = (Integer) in.readValue(Integer.class.getClassLoader());
        this._captureNumberSupport = in.readParcelable(CaptureNumberSupport.class.getClassLoader());
        this.fileFormat = in.readParcelable(FileFormat.class.getClassLoader());
        this.fileFormatSupport = new ArrayList<>();
        // Elements are read with FileFormat's class loader to match the FileFormat objects written
        // by writeList.
        in.readList(this.fileFormatSupport, FileFormat.class.getClassLoader());
        this.remainingSpace = (Long) in.readValue(Long.class.getClassLoader());
        this.remainingPictures = (Integer) in.readValue(Integer.class.getClassLoader());
        this._remainingVideos = (Integer) in.readValue(Integer.class.getClassLoader());
        this.remainingVideoSeconds = (Integer) in.readValue(Integer.class.getClassLoader());
        this.sleepDelay = (Integer) in.readValue(Integer.class.getClassLoader());
        this.offDelay = (Integer) in.readValue(Integer.class.getClassLoader());
        this.gpsInfo = in.readParcelable(GpsInfo.class.getClassLoader());
        this.wifiPassword = in.readString();
        this._shutterVolume = (Integer) in.readValue(Integer.class.getClassLoader());
        this.exposureDelay = (Integer) in.readValue(Integer.class.getClassLoader());
        this._latestEnabledExposureDelayTime = (Integer) in.readValue(Integer.class.getClassLoader());
        this._compositeShootingTime = (Integer) in.readValue(Integer.class.getClassLoader());
        this._compositeShootingTimeSupport = in.readParcelable(CompositeShootingTimeSupport.class.getClassLoader());
        this._compositeShootingOutputInterval = (Integer) in.readValue(Integer.class.getClassLoader());
        this._compositeShootingOutputIntervalSupport = in.readParcelable(CompositeShootingOutputIntervalSupport.class.getClassLoader());
        this.clientVersion = (Integer) in.readValue(Integer.class.getClassLoader());
        this._autoBracket = in.readParcelable(AutoBracket.class.getClassLoader());
        this._bluetoothPower = in.readString();
        this._gain = in.readString();
        this.videoStitching = in.readString();
        this._username = in.readString();
        this._password = in.readString();
        // _ssid, _wlanFrequency, _wlanFrequencySupport and _maxRecordableTime are never read,
        // because they were never written, so they remain null in the rebuilt instance.
        this._networkType = in.readString();
        this._networkTypeSupport = in.createStringArray();
    }

    /**
     * Android looks up this public static CREATOR field to rebuild Options from a Parcel; it
     * delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator<Options> CREATOR = new Parcelable.Creator<Options>() {
        @Override
        public Options createFromParcel(Parcel source) {
            return new Options(source);
        }

        @Override
        public Options[] newArray(int size) {
            // Only allocates an array of the requested size; every element is null until filled.
            return new Options[size];
        }
    };
}
