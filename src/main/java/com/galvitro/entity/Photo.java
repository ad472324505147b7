/*
 * Holds the record of one photo or movie: its id, format, size, capture time, file name, image
 * path, thumbnail names, video data, URI, serial number and width, plus a Drawable thumbnail and a
 * progress bar for the UI. Instances are filled by the constructor, by init(Photo) or by setters.
 * Photos sort newest capture first, with the higher id first on a tie, and count as equal when the
 * image path or either thumbnail name matches. Helpers turn the stored values into a local URI, an
 * export path, a File, a resolution class, or DBAdapter lookups.
 */
package com.galvitro.entity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import com.galvitro.db.DBAdapter;
import com.galvitro.view.CircleProgressBar;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Photo data class for local database
 *
 */
public class Photo implements Comparable<Photo> {

    /**
     * Shared parser for setCaptureDate(String); the Z letter takes a numeric offset such as +0000,
     * the form used by SAMPLE_IMAGE_CAPTURE_DATE.
     */
    private static final String ISO_8601_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
    private static final SimpleDateFormat iso8601DateFormat = new SimpleDateFormat(ISO_8601_DATE_FORMAT, Locale.getDefault());

    public static final int JPEG_QUALITY = 96;
    public static final String CAMERA_THUMB_PREFIX = "camera_thumbs_";
    public static final String APP_THUMB_PREFIX = "little_planet_thumbs_";
    public static final String FORMAT_TYPE_DIRECTORY = "DIR";
    /**
     * objectFormat is compared against these strings: "JPG" selects the photo branch in
     * generateObjectFilePath and getFileResolution, "MP4" the movie branch, and getFileResolution
     * sends every value other than "JPG" to the movie table.
     */
    public static final String FORMAT_TYPE_PHOTO = "JPG";
    public static final String FORMAT_TYPE_MOVIE = "MP4";

    /** 画像ファイルの拡張子 */
    public static final String IMAGE_FILE_EXT = ".JPG";

    /** 動画ファイルの拡張子 */
    public static final String VIDEO_FILE_EXT = ".MP4";

    /** RICOH THETA フォルダ */
    public static final String EXTERNAL_PHOTO_DIR = Environment.getExternalStorageDirectory().getPath() + "/Pictures/RICOH THETA/";
    /**
     * Built once from the external storage root when the class loads; generateObjectFilePath puts
     * movie export paths under it.
     */
    public static final String EXTERNAL_MOVIE_DIR = Environment.getExternalStorageDirectory().getPath() + "/Movies/RICOH THETA/";
    public static final String EXTERNAL_EXPORTED_MOVIE_DIR = Environment.getExternalStorageDirectory().getPath() + "/Movies/RICOH THETA EXPORTED/";


    /** 画像幅
     *
     *  幅によって解像度を区別しています
     */
    private static final int IMAGE_WIDTH_SMALL = 2048;
    /**
     * getFileResolution matches widths exactly against these values, so a width between two of
     * them falls to UNDEFINED.
     */
    private static final int IMAGE_WIDTH_LARGE = 5376;

    private static final int MOVIE_WIDTH_SMALL = 1280;
    private static final int MOVIE_WIDTH_MIDDLE = 1920;
    private static final int MOVIE_WIDTH_LARGE = 3840;

    /** ファイル種別 */
    public enum FileResolution {
        IMAGE_LARGE,
        IMAGE_SMALL,
        MOVIE_LARGE,
        MOVIE_MIDDLE,
        MOVIE_SMALL,
        UNDEFINED
    }

    /** サンプル画像の撮影日時 */
    public static final String SAMPLE_IMAGE_CAPTURE_DATE = "2017-08-31T00:00:00+0000";

    private int photoId;
    private String objectFormat;
    /**
     * Size as given by the caller; no method here reads or checks it.
     */
    private long objectCompressedSize;
    private String fileName;
    private Date captureDate;
    private String appThumbFileName;
    private String cameraThumbFileName;
    private String imageFilePath;
    private String deviceModel;
    private String serialNumber;
    private String videoFileName;
    /**
     * Per the constructor's javadoc, only a value above 0 on a movie has meaning.
     */
    private int videoPlayTime;
    /**
     * UI-only thumbnail, never set by either init overload and so not carried over by init(Photo).
     */
    private Drawable thumb;
    private String fileUri;
    private CircleProgressBar circleProgressBar;
    /**
     * Set only through setWidth, never by init; it stays 0 until then, and getFileResolution maps
     * 0 to UNDEFINED.
     */
    private int width;

    public Photo() {
    }

    /**
     * @param captureDate Date型であることに留意してください
     * @param videoPlayTime 0より大きく動画の時のみ意味を持ちます
     */
    public Photo(int photoId, String imageFilePath, String appThumbFileName,
                 String cameraThumbFileName, String objectFormat,
                 long objectCompressedSize, Date captureDate, String fileName,
                 String videoFileName, int videoPlayTime, String fileUri, String serialNumber) {
        init(photoId, imageFilePath, appThumbFileName, cameraThumbFileName, objectFormat,
                objectCompressedSize, captureDate, fileName,
                videoFileName, videoPlayTime, fileUri, serialNumber);
    }

    // copy fields from another photo (thumbnail is not copied)
    public void init(Photo photo) {
        init(photo.getPhotoId(), photo.getImageFilePath(), photo.getAppThumbFileName(), photo.getCameraThumbFileName(),
                photo.getObjectFormat(), photo.getObjectCompressedSize(), photo.getCaptureDate(), photo.getFileName(),
                photo.getVideoFileName(), photo.getVideoPlayTime(),
                photo.getFileUri(), photo.getSerialNumber());
    }

    private void init(int photoId, String imageFilePath, String appThumbFileName,
                      String cameraThumbFileName, String objectFormat,
                      long objectCompressedSize, Date captureDate, String fileName,
                      String videoFileName, int videoPlayTime, String fileUri, String serialNumber) {

        this.photoId = photoId;
        this.imageFilePath = imageFilePath;
        this.appThumbFileName = appThumbFileName;
        this.cameraThumbFileName = cameraThumbFileName;
        this.objectFormat = objectFormat;
        this.objectCompressedSize = objectCompressedSize;
        this.captureDate = captureDate;
        this.fileName = fileName;
        this.fileUri = fileUri;
        this.videoFileName = videoFileName;
        this.videoPlayTime = videoPlayTime;
        this.serialNumber = serialNumber;
    }

    public Drawable getThumb() {
        return thumb;
    }

    public void setThumb(Drawable thumb) {
        this.thumb = thumb;
    }

    public int getPhotoId() {
        return photoId;
    }

    public void setPhotoId(int photoId) {
        this.photoId = photoId;
    }

    /**
     * IPアドレス部分を取り除いてローカルに合わせたUriを返却します
     *
     *
     */
    public String getFileUri() {
        String localizedFileUri = null;
        if (fileUri != null && fileUri.indexOf("http://") != -1) {
            String ipAddress = getIpAddress(fileUri);
            localizedFileUri = fileUri.substring("http://".length() + ipAddress.length());
        } else {
            localizedFileUri = fileUri;
        }
        return localizedFileUri;
    }

    /**
     * Finds the first run of four dot-separated digit groups and rebuilds it from the parsed
     * numbers, so a part written as 010 comes back as 10. Any group above 255, or no match at all,
     * yields "".
     */
    static String getIpAddress(String input) {
        Pattern pattern = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+)");
        Matcher m = pattern.matcher(input);
        if (m.find()) {
            StringBuilder ddn = new StringBuilder(16);
            for (int i = 1; i <= m.groupCount(); i++) {
                int no = Integer.parseInt(m.group(i));
                if (no < 0 || no > 255) {
                    return "";
                } else {
                    if (ddn.length() != 0) {
                        ddn.append('.');
                    }
                    ddn.append(no);
                }
            }
            return ddn.toString();
        }
        return "";
    }

    public void setFileUri(String fileUri) {
        this.fileUri = fileUri;
    }

    public Date getCaptureDate() {
        return captureDate;
    }

    public void setCaptureDate(Date captureDate) {
        this.captureDate = captureDate;
    }

    public void setCaptureDate(String captureDateString) {
        try {
            // Text that does not fit the pattern leaves captureDate null rather than keeping the
            // previous value.
            captureDate = iso8601DateFormat.parse(captureDateString);
        } catch (ParseException e) {
            captureDate = null;
        }
    }

    public CircleProgressBar getCircleProgressBar() {
        return circleProgressBar;
    }

    public void setCircleProgressBar(CircleProgressBar circleProgressBar) {
        this.circleProgressBar = circleProgressBar;
    }

    /**
     * Newest capture first: another's date compared with this one's is negative when this photo is
     * later, so it sorts earlier. When either date is null or both are the same, the higher id
     * sorts first: ids 5 and 3 give -1 * (5 - 3) = -2, so id 5 comes before id 3.
     */
    @Override
    public int compareTo(Photo another) {
        int ret;
        Date anotherDate = another.getCaptureDate();
        if (anotherDate == null || captureDate == null) {
            ret = 0;
        } else {
            ret = another.getCaptureDate().compareTo(getCaptureDate());
        }

        if (ret == 0) {
            ret = -1 * (photoId - another.getPhotoId());
        }
        return ret;
    }

    public String getLocarizedCaptureDate(SimpleDateFormat locarizedDateFormat) {
        return locarizedDateFormat.format(captureDate);
    }


    // Check object equivalence by image file path or thumbnail file name
    @Override
    public boolean equals(Object another) {
        // A null argument or one of another type is never equal.
        if (another == null
                || (!(another instanceof Photo))) {
            return false;
        }

        Photo anotherPhoto = (Photo)another;
        String anotherImageFilePath = anotherPhoto.getImageFilePath();
        String anotherAppThumbFileName = anotherPhoto.getAppThumbFileName();
        String anotherCameraThumbFileName = anotherPhoto.getCameraThumbFileName();

        // One match out of three keys is enough, and a key that is null on either side never
        // matches, so two photos with all keys null are unequal.
        if ((anotherImageFilePath != null && imageFilePath != null
                && anotherImageFilePath.equals(imageFilePath))
                || (anotherAppThumbFileName != null && appThumbFileName != null
                    && anotherAppThumbFileName.equals(appThumbFileName))
                || (anotherCameraThumbFileName != null && cameraThumbFileName != null
                    && anotherCameraThumbFileName.equals(cameraThumbFileName))) {
            return true;
        }

        return false;
    }

    // Equal photos may share only one of the three keys, so no key can feed the hash: every
    // photo gets the same one.
    @Override
    public int hashCode() {
        return 0;
    }

    /**
     * キャプチャの作成日時を付加してexternalへの保存パスを作成します
     *
     */
    public String generateObjectFilePath() {
        String objectFilePath = null;

        String[] splitFileName = fileName.split("\\.");
        // A name with no dot gives null.
        if (splitFileName.length < 2) {
            return objectFilePath;
        }

        SimpleDateFormat sdf = new SimpleDateFormat("_yyyyMMddHHmmss", Locale.getDefault());

        // A format other than "JPG" or "MP4" leaves the path null.
        if (objectFormat.equals(FORMAT_TYPE_PHOTO)) {
            objectFilePath = EXTERNAL_PHOTO_DIR + splitFileName[0]
                    + sdf.format(captureDate) +  "." + splitFileName[1];
        } else if (objectFormat.equals(FORMAT_TYPE_MOVIE)) {
            objectFilePath = EXTERNAL_MOVIE_DIR + splitFileName[0]
                    + sdf.format(captureDate) +  "." + splitFileName[1];
        }
        return objectFilePath;
    }

    public String getObjectFormat() {
        return objectFormat;
    }

    public void setObjectFormat(String objectFormat) {
        this.objectFormat = objectFormat;
    }

    public long getObjectCompressedSize() {
        return objectCompressedSize;
    }

    public void setObjectCompressedSize(long objectCompressedSize) {
        this.objectCompressedSize = objectCompressedSize;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getAppThumbFileName() {
        return appThumbFileName;
    }

    public void setAppThumbFileName(String appThumbFileName) {
        this.appThumbFileName = appThumbFileName;
    }

    public String getCameraThumbFileName() {
        return cameraThumbFileName;
    }

    public void setCameraThumbFileName(String cameraThumbFileName) {
        this.cameraThumbFileName = cameraThumbFileName;
    }

    public String getImageFilePath() {
        return imageFilePath;
    }

    public void setImageFilePath(String imageFilePath) {
        this.imageFilePath = imageFilePath;
    }

    /**
     *
     * @param context
     * @return FileNotFoundExceptionがスローされたときはfileは未探索です
     */
    public File getImageFile(Context context) throws FileNotFoundException {
        File file = null;

        // A movie passed a null context falls through to the last branch and is handled like a
        // photo.
        if (imageFilePath == null) {
            throw new FileNotFoundException();
        } else if (FORMAT_TYPE_MOVIE.equals(objectFormat) && context != null) {
            // For movie, return a file in internal storage.
            file = context.getFileStreamPath(imageFilePath);
        } else {
            file = new File(imageFilePath);
            if (file.isAbsolute()) {
                if (file.exists()) {
                    return file;
                } else {
                    throw new FileNotFoundException(imageFilePath);
                }
            } else {
                file = context.getFileStreamPath(imageFilePath);
                if (file.exists() == false) {
                    throw new FileNotFoundException(imageFilePath);
                }
            }
        }
        return file;
    }

    /**
     * Each of these three checks builds its own DBAdapter and passes exactly one non-null key,
     * matching by image path, app thumbnail name or camera thumbnail name respectively.
     */
    public boolean isSavedInApp(Context context) {
        DBAdapter dbAdapter = new DBAdapter(context);
        return dbAdapter.check(imageFilePath, null, null);
    }

    public boolean hasAppThumbSavedInApp(Context context) {
        DBAdapter dbAdapter = new DBAdapter(context);
        return dbAdapter.check(null, appThumbFileName, null);
    }

    public boolean hasCameraThumbSavedInApp(Context context) {
        DBAdapter dbAdapter = new DBAdapter(context);
        return dbAdapter.check(null, null, cameraThumbFileName);
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getVideoFileName() {
        return videoFileName;
    }

    public void setVideoFileName(String videoFileName) {
        this.videoFileName = videoFileName;
    }

    public int getVideoPlayTime() {
        return videoPlayTime;
    }

    public void setVideoPlayTime(int videoPlayTime) {
        this.videoPlayTime = videoPlayTime;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * A "JPG" photo uses the two image widths. Every other format, including "DIR", uses the three
     * movie widths. A photo 5376 wide gives IMAGE_LARGE, and a movie 1920 wide gives MOVIE_MIDDLE.
     */
    public FileResolution getFileResolution() {
        FileResolution result;

        if (objectFormat.equals(FORMAT_TYPE_PHOTO)) {
            switch (width) {
                case IMAGE_WIDTH_LARGE:
                    result = FileResolution.IMAGE_LARGE;
                    break;
                case IMAGE_WIDTH_SMALL:
                    result = FileResolution.IMAGE_SMALL;
                    break;
                default:
                    result = FileResolution.UNDEFINED;
            }
        } else {
            switch (width) {
                case MOVIE_WIDTH_LARGE:
                    result = FileResolution.MOVIE_LARGE;
                    break;
                case MOVIE_WIDTH_MIDDLE:
                    result = FileResolution.MOVIE_MIDDLE;
                    break;
                case MOVIE_WIDTH_SMALL:
                    result = FileResolution.MOVIE_SMALL;
                    break;
                default:
                    result = FileResolution.UNDEFINED;
                    break;
            }
        }
        return result;
    }

}
