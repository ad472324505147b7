/*
 * Helpers for local photo and video files. They delete files on external storage and media-scan
 * them, derive extensions, MIME types and names from paths, and choose a save path that does not
 * collide with an existing file. They also check a stored photo's file through its DBAdapter
 * record and resolve a video path from an incoming Uri. getMovieFilePath chains
 * isPublishedMoviePage, resolveIrregularUri and getFilePath to turn web, content or file Uris into
 * a filesystem path. The controller's connection status decides the path shape that
 * getFileUriForPath returns.
 */
package com.galvitro.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.galvitro.R;
import com.galvitro.db.DBAdapter;
import com.galvitro.entity.Photo;
import com.galvitro.lib.ThetaController;
import com.galvitro.lib.http.entity.ConnectOscApiStatus;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 画像ファイルの処理を行うユーティリティにクラスです。
 */
public class FileUtil {

	/**
	 * スキーマ - file
	 */
	private static final String FILE_SCHEME                       = "file";
    /**
     * スキーマ - content
     */
    private static final String CONTENT_SCHEME                    = "content";
    /**
     * https
     */
    private static final String HTTPS_SCHEME                      = "https";
    /**
     * http
     */
    private static final String HTTP_SCHEME                       = "http";

    /**
     * Path prefix that isPublishedMoviePage requires on web Uris.
     */
    private static final String PATH_PREFIX                       = "/m/";

    /**
     * MIMEタイプ - jpeg
     */
    public static final String MIME_TYPE_JPEG                     = "image/jpeg";
    
    /**
     * MIMEタイプ - mp4
     */
    public static final String MIME_TYPE_MP4                      = "video/mp4";

    /**
     * getMimeType never returns this type; it maps only jpg, jpeg and mp4.
     */
    public static final String MIME_TYPE_MPEG                      = "video/mpeg";

    /**
     * 取り込み可能拡張子 - 画像
     */
    private static final String[] IMAGE_EXTENTION_LIST = { "jpg", "jpeg" };
    
    /**
     * 取り込み可能拡張子 - 動画
     */
    private static final String[] VIDEO_EXTENTION_LIST = { "mp4" };
    
    /**
     * 外部ストレージから撮影画像ファイルを削除します。
     * 
     * @param context
     *            コンテキスト
     * @param imageFilePath
     *            ファイルパス
     * @return 成否
     */
    public static boolean deleteExternalImageFile(Context context, String imageFilePath) {
        // The result reports whether the file existed beforehand; the return value of delete() is
        // not checked.
        boolean result = false;
        File imageFile = new File(imageFilePath);
        if (imageFile.exists()) {
            imageFile.delete();
            updateExternalMedia(context, imageFilePath); // gallery反映
            result = true;
        }
        return result;
    }

    /**
     * スキャンをかけ、外部ストレージに保存されたメディアファイルを MediaScannerから見えるようにします。
     * 
     * @param context
     *            コンテキスト
     * @param filePath
     *            スキャンするファイルの絶対パス
     */
    public static void updateExternalMedia(Context context, String filePath) {

        String[] paths;
        // An unrecognized extension yields an empty MIME type, which is passed to the scanner as
        // is.
        String mimeType = getMimeType(filePath);
        String[] mimeTypes = {mimeType};

        paths = new String[1];
        paths[0] = filePath;

        // Scanning runs asynchronously; this method returns before the scan completes, and
        // mScanCompletedListener only logs the path and resulting Uri.
        MediaScannerConnection.scanFile(context, paths, mimeTypes, mScanCompletedListener);
    }

    static MediaScannerConnection.OnScanCompletedListener mScanCompletedListener = new MediaScannerConnection.OnScanCompletedListener() {

        @Override
        public void onScanCompleted(String path, Uri uri) {
            Log.d("MediaScannerConnection", "Scanned " + path + ":");
            Log.d("MediaScannerConnection", "-> uri=" + uri);
        }
    };
    
    public static String getExtention(String fileName) {
        String extention = "";
        
        // Uses the last dot: "a.b.jpg" gives "jpg", and "name." or a name with no dot gives "". A
        // dot in a directory name counts too, e.g. "dir.v1/file" gives "v1/file".
        int point = fileName.lastIndexOf(".");
        
        if (point != -1) {
            extention = fileName.substring(point + 1);
        }
        return extention;
    }

    /**
     * ファイルパスからMimeTypeを取得します。 不明の場合はから文字が返されます。(nullではありません）
     * @param fileName
     * @return
     */
    public static String getMimeType(String fileName) {
        String mimeType = "";
        
        String targetExtention = getExtention(fileName);

        // 画像チェック
        for (String extention : IMAGE_EXTENTION_LIST) {
            // The comparison ignores case, so "JPG" and "Jpeg" both map to image/jpeg.
            if (targetExtention.equalsIgnoreCase(extention)) {
                mimeType = MIME_TYPE_JPEG;
                return mimeType;
            }
        }
        // 動画チェック
        for (String extention : VIDEO_EXTENTION_LIST) {
            if (targetExtention.equalsIgnoreCase(extention)) {
                mimeType = MIME_TYPE_MP4;
                return mimeType;
            }
        }
        return mimeType;
    }

    public static String getRemoveExtentionForFileName(String fileName) {
        String filterFileName = "";

        // Keeps the text before the first dot, unlike getExtention, which uses the last: "a.b.jpg"
        // gives "a", and ".hidden" gives "".
        String array[] = fileName.split("\\.");
        filterFileName = array[0];

        return filterFileName;
    }

    /**
     * 取り込み済みのファイルパスからファイル名を取得します。
     * @param filePath
     * @return ファイル名
     */
    public static String getFileNameForPath(String filePath) {
        // Takes the last segment: "/x/y/z.jpg" gives "z.jpg". split drops trailing empty strings,
        // so "a/b/" gives "b".
        String[] imageFilePathSplit = filePath.split("/");
        String imageFileName = imageFilePathSplit[imageFilePathSplit.length - 1];
        return imageFileName;
    }

    /**
     * 取り込み済みのファイルパスからMonitoring用のパス(ex. 100XXXXX/xxxx.jpg)を取得します。
     * @param filePath
     * @return ファイル名
     */
    public static String getFileUriForPath(String filePath) {
        String fileUri = filePath;

        //接続状態によって /path/to/filePath の構造が違うため、OSC1では100xxxxx/xxxx.jpgの形で返す
        if(ThetaController.getConnectionStatus() == ConnectOscApiStatus.OSC1_CONNECTED){
            //OSC1の場合
            String[] imageFilePathSplit = filePath.split("/");
            // Keeps the parent folder and the name, e.g. "/storage/100ABCDE/R001.JPG" gives
            // "100ABCDE/R001.JPG". A path with no slash throws ArrayIndexOutOfBoundsException. For
            // OSC2 or any other status, the path is returned unchanged.
            fileUri = imageFilePathSplit[imageFilePathSplit.length - 2]
                    +"/"+imageFilePathSplit[imageFilePathSplit.length - 1];

        } else if(ThetaController.getConnectionStatus() == ConnectOscApiStatus.OSC2_CONNECTED){
            //OSC2の場合

        }
        return fileUri;
    }

    // 保存するファイルの絶対パスを戻す（ファイル名(****.JPG)が重複し、存在かどうかのチェック)
    public static String generateAvailableFilePath(String imageFilePath, int existsCount) {

        // The first suffix tried is existsCount + 1, so passing 0 gives "_1" for the first
        // collision.
        return createAvailableFilePath(imageFilePath, imageFilePath, existsCount);
    }

    private static String createAvailableFilePath(String originFilePath,
            String checkFilePath, int existsCount) {

        // Each retry inserts the suffix into originFilePath, not into the last candidate. For
        // example, if "IMG.JPG" and "IMG_1.JPG" both exist, the result is "IMG_2.JPG". The path
        // has to contain a dot, because an index of -1 makes insert throw
        // StringIndexOutOfBoundsException.
        File file = new File(checkFilePath);
        if (file.exists()) {
            int count = existsCount + 1;
            StringBuilder sb = new StringBuilder(originFilePath);
            int extensionIndex = sb.lastIndexOf(".");
            checkFilePath = sb.insert(extensionIndex, "_" + count).toString();
            checkFilePath = createAvailableFilePath(originFilePath, checkFilePath,
                    count);

        }

        return checkFilePath;
    }

    public static void deletedFileCleanUp(Context context, String imageFilePath) {
        try {
            DBAdapter dba = new DBAdapter(context);
            // A missing record makes photo null, and the resulting NullPointerException is caught
            // below, so nothing happens.
            Photo photo = dba.select(imageFilePath, null, null);
            // 内部ストレージに保存されたファイルを削除
            context.deleteFile(photo.getAppThumbFileName());
            // When a camera thumbnail is still recorded, the row is kept with its local paths
            // cleared; otherwise the row is deleted.
            if(photo.getCameraThumbFileName() != null) {
                photo.setImageFilePath(null);
                photo.setAppThumbFileName(null);
                dba.save(photo);
            } else {
                dba.delete(photo);
            }
        } catch (IOException | NullPointerException e) {
            // ignore
        }
    }

    /**
     * ストレージから画像ファイルが見つかるかを判定します。
     * 
     * @param context
     *            コンテキスト
     * @param imageFilePath
     *            画像ファイルパス
     * @return 成否
     */
    public static boolean checkFileExists(Context context, String imageFilePath) {
        boolean result = false;
        try {
            DBAdapter dba = new DBAdapter(context);
            Photo photo = dba.select(imageFilePath, null, null);
            if(photo != null) {
                // Only an exact "JPG" format checks imageFilePath; any other format checks the
                // record's video file instead. A null format throws, and the catch turns that into
                // false.
                if(photo.getObjectFormat().equals("JPG")) {
                    File file = new File(imageFilePath);
                    if (!file.isAbsolute()) {
                        // 相対パスであれば内部ストレージを調べる。
                        file = context.getFileStreamPath(imageFilePath);
                    }
                    if (file.exists()) {
                        result = true;
                    }
                } else {
                    String path = photo.getVideoFileName();
                    if(path != null) {
                        File file = new File(path);
                        if (file.exists()) {
                            result = true;
                        }
                    }

                }
            }

        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * ファイルパスを取得します。
     * 
     * @param context
     *            コンテキスト
     * @param uri
     *            ファイルへのUri
     * @return ファイルパス
     */
    public static String getFilePath(Context context, Uri uri) {

        String path = null;
        ContentResolver contentResolver = context.getContentResolver();

        try {


            // Reads only the DATA column. A null cursor or an empty result gives null.
            Cursor cursor = contentResolver.query(uri,
                    new String[]{MediaStore.Files.FileColumns.DATA }, null, null,
                    null);
            if(cursor == null) {
                return null;
            }
            try {
                if (cursor.moveToFirst()) {
                    path = cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        } catch(NullPointerException npe) {
            // ignore
        }
        return path;
    }

    public static String getMovieFilePath(Context context, Uri movieUri) {
        Uri videoUri;
        if(isPublishedMoviePage(context, movieUri)) {
            // Rewrites the web page Uri onto the app_scheme string with the same path, so the
            // switch below sees that scheme.
            videoUri = Uri.parse(context.getString(R.string.app_scheme)+"://."+movieUri.getPath());
        } else {
            videoUri = movieUri;
        }
        // A Uri without a scheme makes the string switch throw NullPointerException; schemes other
        // than content and file return null.
        switch(videoUri.getScheme()) {
            case CONTENT_SCHEME:
                movieUri = resolveIrregularUri(videoUri);
                return getFilePath(context, movieUri);
            case FILE_SCHEME:
                return videoUri.getPath();
        }
        return null;
    }

    public static boolean isPublishedMoviePage(Context context, Uri movieByIntent) {
        // Both conditions have to hold: an http or https scheme, and a host equal to
        // server_webhost.
        if(! ((HTTPS_SCHEME.equals(movieByIntent.getScheme()) || HTTP_SCHEME.equals(movieByIntent.getScheme())) && context.getString(R.string.server_webhost).equals(movieByIntent.getHost()))) {
            return false;
        }
        if(! movieByIntent.getPath().startsWith(PATH_PREFIX)) {
            return false;
        }
        return true;
    }

    private static Uri resolveIrregularUri(Uri uri) {
        // Only content Uris from that specific photos provider authority are rewritten; everything
        // else is returned unchanged.
        if(CONTENT_SCHEME.equals(uri.getScheme()) && "com.google.android.apps.photos.contentprovider".equals(uri.getAuthority())) {
            Pattern pattern = Pattern.compile("^/-?\\d+/-?\\d+/(.+)/ACTUAL$");
            Matcher m = pattern.matcher(uri.getPath());
            if(m.find()) {
                return Uri.parse(m.group(1));
            }
        }
        return uri;
    }
}
