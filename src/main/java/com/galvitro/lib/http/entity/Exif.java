/*
 * Holds the EXIF metadata of one image as a bean that moves two ways. Gson builds it through
 * ExifJsonAdapter, which reads each recognised key and calls the matching setter. Android parcels
 * copy it through writeToParcel and the Parcel constructor, which must agree field by field.
 * Because of the @JsonAdapter annotation, Gson hands this type to that adapter, so the adapter's
 * own key comparisons are what match JSON names, not the @SerializedName values. Fields absent
 * from the JSON keep Java defaults: null for strings and the date, zero for numbers.
 */
package com.galvitro.lib.http.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

@JsonAdapter(ExifJsonAdapter.class)
public class Exif implements Parcelable {

    /**
     * Declared explicitly because the Parcel constructor would otherwise remove the implicit
     * no-argument one; the adapter starts from this all-default instance before setting fields one
     * at a time.
     */
    public Exif() {
    }

    @SerializedName("ExifVersion")
    private String exifVersion;
    @SerializedName("ImageDescription")
    private String imageDescription;
    /**
     * The adapter fills this by parsing a string with ThetaController.CAPTURE_DATE_FORMAT; it
     * stays null when the key is missing or parsing fails, and a parcel carries null as -1.
     */
    @SerializedName("DateTime")
    private Date dateTime;
    /**
     * Numeric fields are primitives, so a JSON key that never appears leaves 0 or 0.0, which
     * cannot be told apart from a real zero value.
     */
    @SerializedName("ImageWidth")
    private int imageWidth;
    @SerializedName("ImageHeight")
    private int imageHeight;
    @SerializedName("ColorSpace")
    private int colorSpace;
    @SerializedName("Compression")
    private int compression;
    @SerializedName("Orientation")
    private int orientation;
    @SerializedName("Flash")
    private int flash;
    @SerializedName("FocalLength")
    private double focalLength;
    @SerializedName("WhiteBalance")
    private int whiteBalance;
    @SerializedName("ExposureTime")
    private double exposureTime;
    @SerializedName("FNumber")
    private double fNumber;
    @SerializedName("ExposureProgram")
    private int exposureProgram;
    @SerializedName("ISOSpeedRatings")
    private int isoSpeedRatings;
    @SerializedName("ShutterSpeedValue")
    private double shutterSpeedValue;
    @SerializedName("ApertureValue")
    private double apertureValue;
    @SerializedName("BrightnessValue")
    private double brightnessValue;
    @SerializedName("ExposureBiasValue")
    private double exposureBiasValue;
    @SerializedName("GPSProcessingMethod")
    private String gpsProcessingMethod;
    @SerializedName("GPSLatitudeRef")
    private String gpsLatitudeRef;
    @SerializedName("GPSLatitude")
    private double gpsLatitude;
    @SerializedName("GPSLongitudeRef")
    private String gpsLongitudeRef;
    @SerializedName("GPSLongitude")
    private double gpsLongitude;
    @SerializedName("Make")
    private String make;
    @SerializedName("Model")
    private String model;
    @SerializedName("Software")
    private String software;
    @SerializedName("Copyright")
    private String copyright;
    @SerializedName("MakerNote")
    private String makerNote;

    public String getExifVersion() {
        return exifVersion;
    }

    public void setExifVersion(String exifVersion) {
        this.exifVersion = exifVersion;
    }

    public String getImageDescription() {
        return imageDescription;
    }

    public void setImageDescription(String imageDescription) {
        this.imageDescription = imageDescription;
    }

    public Date getDateTime() {
        return dateTime;
    }

    public void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }

    public int getColorSpace() {
        return colorSpace;
    }

    public void setColorSpace(int colorSpace) {
        this.colorSpace = colorSpace;
    }

    public int getCompression() {
        return compression;
    }

    public void setCompression(int compression) {
        this.compression = compression;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public int getFlash() {
        return flash;
    }

    public void setFlash(int flash) {
        this.flash = flash;
    }

    /**
     * Boxes the primitive field, so the result is never null; a missing value reads as 0.0.
     */
    public Double getFocalLength() {
        return focalLength;
    }

    /**
     * Unboxes into the primitive field, so passing null throws NullPointerException; the adapter
     * passes an autoboxed nextDouble result, which is never null.
     */
    public void setFocalLength(Double focalLength) {
        this.focalLength = focalLength;
    }

    public int getWhiteBalance() {
        return whiteBalance;
    }

    public void setWhiteBalance(int whiteBalance) {
        this.whiteBalance = whiteBalance;
    }

    public double getExposureTime() {
        return exposureTime;
    }

    public void setExposureTime(double exposureTime) {
        this.exposureTime = exposureTime;
    }

    /**
     * Same boxing as the focal length accessors: never returns null, and a value that was never
     * set reads as 0.0.
     */
    public Double getFNumber() {
        return fNumber;
    }

    /**
     * A null argument throws NullPointerException on unboxing into the primitive fNumber field.
     */
    public void setFNumber(Double fNumber) {
        this.fNumber = fNumber;
    }

    public int getExposureProgram() {
        return exposureProgram;
    }

    public void setExposureProgram(int exposureProgram) {
        this.exposureProgram = exposureProgram;
    }

    public int getISOSpeedRatings() {
        return isoSpeedRatings;
    }

    /**
     * The adapter calls this upper-case ISO spelling for the ISOSpeedRatings key, so renaming it
     * means updating the adapter too.
     */
    public void setISOSpeedRatings(int ISOSpeedRatings) {
        this.isoSpeedRatings = ISOSpeedRatings;
    }

    public double getShutterSpeedValue() {
        return shutterSpeedValue;
    }

    public void setShutterSpeedValue(double shutterSpeedValue) {
        this.shutterSpeedValue = shutterSpeedValue;
    }

    public double getApertureValue() {
        return apertureValue;
    }

    public void setApertureValue(double apertureValue) {
        this.apertureValue = apertureValue;
    }

    public double getBrightnessValue() {
        return brightnessValue;
    }

    public void setBrightnessValue(double brightnessValue) {
        this.brightnessValue = brightnessValue;
    }

    public double getExposureBiasValue() {
        return exposureBiasValue;
    }

    public void setExposureBiasValue(double exposureBiasValue) {
        this.exposureBiasValue = exposureBiasValue;
    }

    public String getGPSProcessingMethod() {
        return gpsProcessingMethod;
    }

    public void setGPSProcessingMethod(String gpsProcessingMethod) {
        this.gpsProcessingMethod = gpsProcessingMethod;
    }

    public String getGPSLatitudeRef() {
        return gpsLatitudeRef;
    }

    public void setGPSLatitudeRef(String gpsLatitudeRef) {
        this.gpsLatitudeRef = gpsLatitudeRef;
    }

    public double getGPSLatitude() {
        return gpsLatitude;
    }

    public void setGPSLatitude(double gpsLatitude) {
        this.gpsLatitude = gpsLatitude;
    }

    public String getGPSLongitudeRef() {
        return gpsLongitudeRef;
    }

    public void setGPSLongitudeRef(String gpsLongitudeRef) {
        this.gpsLongitudeRef = gpsLongitudeRef;
    }

    public double getGPSLongitude() {
        return gpsLongitude;
    }

    public void setGPSLongitude(double gpsLongitude) {
        this.gpsLongitude = gpsLongitude;
    }

    public String getMake() {
        return make;
    }

    public void setMake(String make) {
        this.make = make;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getSoftware() {
        return software;
    }

    public void setSoftware(String software) {
        this.software = software;
    }

    public String getCopyright() {
        return copyright;
    }

    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    public String getMakerNote() {
        return makerNote;
    }

    public void setMakerNote(String makerNote) {
        this.makerNote = makerNote;
    }

    /**
     * No file descriptors are written into the parcel, so the content flags are 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in a fixed order and type that the Parcel constructor reads back identically;
     * adding, removing or reordering a write on one side only shifts every later value and
     * corrupts the copy.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.exifVersion);
        dest.writeString(this.imageDescription);
        // Encodes the date as epoch milliseconds with -1 marking null; because the constructor
        // maps -1 back to null, a Date whose getTime() is exactly -1 also returns as null.
        dest.writeLong(this.dateTime != null ? this.dateTime.getTime() : -1);
        dest.writeInt(this.imageWidth);
        dest.writeInt(this.imageHeight);
        dest.writeInt(this.colorSpace);
        dest.writeInt(this.compression);
        dest.writeInt(this.orientation);
        dest.writeInt(this.flash);
        // focalLength and fNumber are primitive doubles, so they are written directly with
        // writeDouble even though their accessors use Double.
        dest.writeDouble(this.focalLength);
        dest.writeInt(this.whiteBalance);
        dest.writeDouble(this.exposureTime);
        dest.writeDouble(this.fNumber);
        dest.writeInt(this.exposureProgram);
        dest.writeInt(this.isoSpeedRatings);
        dest.writeDouble(this.shutterSpeedValue);
        dest.writeDouble(this.apertureValue);
        dest.writeDouble(this.brightnessValue);
        dest.writeDouble(this.exposureBiasValue);
        dest.writeString(this.gpsProcessingMethod);
        dest.writeString(this.gpsLatitudeRef);
        dest.writeDouble(this.gpsLatitude);
        dest.writeString(this.gpsLongitudeRef);
        dest.writeDouble(this.gpsLongitude);
        dest.writeString(this.make);
        dest.writeString(this.model);
        dest.writeString(this.software);
        dest.writeString(this.copyright);
        dest.writeString(this.makerNote);
    }

    /**
     * Rebuilds an instance by reading values in exactly the order writeToParcel wrote them;
     * CREATOR calls it with the parcel positioned at this object's data.
     */
    protected Exif(Parcel in) {
        this.exifVersion = in.readString();
        this.imageDescription = in.readString();
        // Reads the millisecond value and maps the -1 marker back to null: a stored 0 becomes new
        // Date(0), while -1 becomes null.
        long tmpDateTime = in.readLong();
        this.dateTime = tmpDateTime == -1 ? null : new Date(tmpDateTime);
        this.imageWidth = in.readInt();
        this.imageHeight = in.readInt();
        this.colorSpace = in.readInt();
        this.compression = in.readInt();
        this.orientation = in.readInt();
        this.flash = in.readInt();
        this.focalLength = in.readDouble();
        this.whiteBalance = in.readInt();
        this.exposureTime = in.readDouble();
        this.fNumber = in.readDouble();
        this.exposureProgram = in.readInt();
        this.isoSpeedRatings = in.readInt();
        this.shutterSpeedValue = in.readDouble();
        this.apertureValue = in.readDouble();
        this.brightnessValue = in.readDouble();
        this.exposureBiasValue = in.readDouble();
        this.gpsProcessingMethod = in.readString();
        this.gpsLatitudeRef = in.readString();
        this.gpsLatitude = in.readDouble();
        this.gpsLongitudeRef = in.readString();
        this.gpsLongitude = in.readDouble();
        this.make = in.readString();
        this.model = in.readString();
        this.software = in.readString();
        this.copyright = in.readString();
        this.makerNote = in.readString();
    }

    /**
     * Android looks up this static CREATOR field to rebuild Exif objects and arrays from a parcel;
     * createFromParcel delegates to the protected constructor.
     */
    public static final Creator<Exif> CREATOR = new Creator<Exif>() {
        @Override
        public Exif createFromParcel(Parcel source) {
            return new Exif(source);
        }

        @Override
        public Exif[] newArray(int size) {
            return new Exif[size];
        }
    };
}
