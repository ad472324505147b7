/*
 * Stores Photo records in a single SQLite table and looks them up by their three file keys (camera
 * thumbnail name, app thumbnail name, image path), in that order. Each public query or write opens
 * the writable database, begins a transaction, and ends the transaction and closes the helper in a
 * finally block, so writes persist only when setTransactionSuccessful is reached. save, delete by
 * keys, check and the old/new neighbour lookups first call select, which opens and closes the
 * database on its own, before they open it again. Capture dates are stored as text in one fixed
 * format and parsed back when rows become Photo objects.
 */
package com.galvitro.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galvitro.entity.Photo;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DBAdapter {
  // DB
  private DatabaseHelper dbHelper;
  /**
   * Reassigned by every openDb call and used by all queries; it is only valid between openDb and
   * closeDb.
   */
  private SQLiteDatabase db;
  /**
   * Passed to the helper; onUpgrade does nothing, so raising this value changes no schema.
   */
  private static final int DB_VERSION = 1;

  // table
  public static final String TABLE_NAME_PHOTO = "photo";

  // column
  public static final String COL_PHOTO_ID = "photo_id";
  public static final String COL_IMAGE_FILEPATH = "image_filepath";
  public static final String COL_APP_THUMB_FILENAME = "app_thumb_filename";
  public static final String COL_CAMERA_THUMB_FILENAME = "camera_thumb_filename";
  public static final String COL_OBJECT_FORMAT = "object_format";
  public static final String COL_OBJECT_COMPRESSED_SIZE = "object_compressed_size";
  public static final String COL_CAPTURE_DATE = "capture_date";
  public static final String COL_FILENAME = "filename";
  public static final String COL_VIDEO_FILENAME = "video_filename";
  public static final String COL_VIDEO_PLAY_TIME = "video_play_time";
  public static final String COL_SERIAL_NUMBER = "serial_number";

  // sql - where
  private static final String WHERE_IN_APP = COL_IMAGE_FILEPATH + " is not null";

  // format
  private static final SimpleDateFormat iso8601DateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault()); // ISO8601

  /**
   * Projection used by every query; cursorToEntity finds columns by name, so the order here does
   * not matter.
   */
  private static final String[] ALL_COLUMNS = new String[] {
          COL_PHOTO_ID,
          COL_IMAGE_FILEPATH,
          COL_APP_THUMB_FILENAME,
          COL_CAMERA_THUMB_FILENAME,
          COL_OBJECT_FORMAT,
          COL_OBJECT_COMPRESSED_SIZE,
          COL_CAPTURE_DATE,
          COL_FILENAME,
          COL_VIDEO_FILENAME,
          COL_VIDEO_PLAY_TIME,
          COL_SERIAL_NUMBER
  };
  private Context context;

  public DBAdapter(Context context) {
    this.context = context;
    // The table name is also used as the database name.
    dbHelper = new DatabaseHelper(this.context, TABLE_NAME_PHOTO, DB_VERSION);
  }

  private void openDb() {
    db = dbHelper.getWritableDatabase();
    // Each caller must pair this with closeDb in a finally block, or the transaction and
    // connection stay open.
    db.beginTransaction();
  }

  private void closeDb() {
    // Rolls back unless setTransactionSuccessful was called since beginTransaction.
    db.endTransaction();
    dbHelper.close();
  }

  public void save(Photo photo) throws IOException {
    ContentValues cv = new ContentValues();

    final String imageFilePath = photo.getImageFilePath();
    final String appThumbFileName = photo.getAppThumbFileName();
    final String cameraThumbFileName = photo.getCameraThumbFileName();

    cv.put(COL_IMAGE_FILEPATH, imageFilePath);
    cv.put(COL_APP_THUMB_FILENAME, appThumbFileName);
    cv.put(COL_CAMERA_THUMB_FILENAME, cameraThumbFileName);
    cv.put(COL_OBJECT_FORMAT, photo.getObjectFormat());
    cv.put(COL_OBJECT_COMPRESSED_SIZE, photo.getObjectCompressedSize());
    cv.put(COL_CAPTURE_DATE, iso8601DateFormat.format(photo.getCaptureDate())); // ISO 8601
    cv.put(COL_FILENAME, photo.getFileName());
    cv.put(COL_VIDEO_FILENAME, photo.getVideoFileName());
    cv.put(COL_VIDEO_PLAY_TIME, photo.getVideoPlayTime());
    cv.put(COL_SERIAL_NUMBER, photo.getSerialNumber());

    // The lookup runs in its own open/close cycle before the write transaction starts, so finding
    // the row and writing it are not one transaction.
    Photo p = select(imageFilePath, appThumbFileName, cameraThumbFileName);

    // update or insert
    try {
      this.openDb();

      if (p == null) {
        long result = db.insert(TABLE_NAME_PHOTO, null, cv);
        if (result < 0) {
          throw new IOException("DB insert is failed@" + imageFilePath + ", " + appThumbFileName + ", " + cameraThumbFileName);
        }

      } else {
        // The existing id is written back so the update keeps the row's primary key.
        cv.put(COL_PHOTO_ID, p.getPhotoId());

        int photoId = p.getPhotoId();
        String whereClause = COL_PHOTO_ID + " = ?";
        String[] whereArgs = new String[] { String.valueOf(p.getPhotoId()) };
        // Only the row found by select is changed; its id is bound as a parameter.
        long result = db.update(TABLE_NAME_PHOTO, cv, whereClause, whereArgs);
        if (result < 0) {
          throw new IOException("DB update is failed@" + photoId);
        }
      }

      // Reached only when no exception was thrown above, so a failed insert or update is rolled
      // back by closeDb.
      db.setTransactionSuccessful();

    } finally {
      closeDb();
    }
  }

  public Photo select(String imageFilePath, String appThumbFileName, String cameraThumbFileName) {
    Cursor cursor = null;

    try {
      this.openDb();

      String whereClause;
      String whereArgs[];
      // Keys are tried in a fixed priority: camera thumbnail, then app thumbnail, then image path.
      // A null key is skipped, and the first key that finds a row decides the result. If all three
      // are null, no query runs and null is returned.
      if (cameraThumbFileName != null) {
        whereClause = COL_CAMERA_THUMB_FILENAME + " = ?";
        whereArgs = new String[] { cameraThumbFileName };
        cursor = db.query(TABLE_NAME_PHOTO, ALL_COLUMNS, whereClause, whereArgs, null, null, null);
        Photo p = null;
        // Only the first matching row is used; the UNIQUE columns allow at most one non-null match
        // per key.
        if (cursor.moveToFirst()) {
          p = cursorToEntity(cursor);
        }
        if (p != null) {
          return p;
        }
      }

      if (appThumbFileName != null) {
        whereClause = COL_APP_THUMB_FILENAME + " = ?";
        whereArgs = new String[] { appThumbFileName };
        // The cursor from the previous key is closed before being replaced, because the finally
        // block closes only the last one.
        if (cursor != null) {
          cursor.close();
        }
        cursor = db.query(TABLE_NAME_PHOTO, ALL_COLUMNS, whereClause, whereArgs, null, null, null);
        Photo p = null;
        if (cursor.moveToFirst()) {
          p = cursorToEntity(cursor);
        }
        if (p != null) {
          return p;
        }
      }

      if (imageFilePath != null) {
        whereClause = COL_IMAGE_FILEPATH + " = ?";
        whereArgs = new String[] { imageFilePath };
        if (cursor != null) {
          cursor.close();
        }
        cursor = db.query(TABLE_NAME_PHOTO, ALL_COLUMNS, whereClause, whereArgs, null, null, null);
        Photo p = null;
        if (cursor.moveToFirst()) {
          p = cursorToEntity(cursor);
        }
        if (p != null) {
          return p;
        }
      }

    } finally {
      if (cursor != null) {
        cursor.close();
      }
      closeDb();
    }

    return null;
  }

  /**
   * Returns null rather than an empty list when no row matches.
   */
  public List<Photo> like(String colName, String likeValue) {
    Cursor cursor = null;
    List<Photo> photos = null;
    try {
      this.openDb();

      // colName is put into the SQL text as given; only the search value is bound.
      String whereClause = colName + " like ?";
      // The value is wrapped in % on both sides, so "abc" matches any value that contains abc.
      String whereArgs[] = new String[] { "%" + likeValue + "%" };
      cursor = db.query(TABLE_NAME_PHOTO, ALL_COLUMNS, whereClause, whereArgs, null, null, null);
      if (cursor != null && cursor.moveToFirst()) {
        photos = new ArrayList<Photo>();
        do {
          Photo p = cursorToEntity(cursor);
          photos.add(p);
        } while (cursor.moveToNext());
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
      closeDb();
    }
    return photos;
  }

  public List<Photo> selectPhotosInApp() {
    List<Photo> photos;
    try {
      this.openDb();

      photos = new ArrayList<Photo>();
      Cursor cursor = db.query(TABLE_NAME_PHOTO, ALL_COLUMNS, WHERE_IN_APP, null, null, null, null);
      // moveToFirst returns false on an empty result, so the loop never runs and an empty list is
      // returned.
      for (boolean isEof = cursor.moveToFirst(); isEof; isEof = cursor.moveToNext()) {
        Photo p = cursorToEntity(cursor);
        photos.add(p);
      }
      cursor.close();

    } finally {
      closeDb();
    }
    return photos;
  }

  public List<Photo> selectCircleThumbInApp() {
    List<Photo> photos;
    try {
      this.openDb();

      photos = new ArrayList<Photo>();
      // Selects rows with an image path but no app thumbnail, and rows whose app thumbnail does
      // not match the pattern below. Rows with neither column set match neither branch.
      String whereClause = "(" +
              COL_APP_THUMB_FILENAME + " is null and " + COL_IMAGE_FILEPATH + " is not null" +
              ") or (" + COL_APP_THUMB_FILENAME + " is not null and " + COL_APP_THUMB_FILENAME + " not like ?" +
              ")";
      String[] whereArgs = new String[] { "little_planet_thumbs_%" };
      // Sorts by the stored date text, newest first.
      String orderBy = COL_CAPTURE_DATE + " desc";
      Cursor cursor = db.query(TABLE_NAME_PHOTO, ALL_COLUMNS, whereClause, whereArgs, null, null, orderBy);
      for (boolean isEof = cursor.moveToFirst(); isEof; isEof = cursor.moveToNext()) {
        Photo p = cursorToEntity(cursor);
        photos.add(p);
      }
      cursor.close();

    } finally {
      closeDb();
    }
    return photos;
  }

  public void delete(String imageFilePath, String appThumbFileName, String cameraThumbFileName)
          throws IOException {
    Photo p = select(imageFilePath, appThumbFileName, cameraThumbFileName);

    // Fails before the database is opened when no row matches any of the keys.
    if (p == null) {
      throw new IOException("DB delete is failed@" + imageFilePath + ", " + appThumbFileName + ", " + cameraThumbFileName);
    }
    int photoId = p.getPhotoId();
    try {
      this.openDb();

      // The id is put into the clause as a quoted literal, so no whereArgs are bound.
      int result = db.delete(TABLE_NAME_PHOTO, COL_PHOTO_ID + " = '" + photoId + "'", null);
      // Zero deleted rows counts as a failure, and the transaction is rolled back.
      if (result <= 0) {
        throw new IOException("DB delete is failed@" + photoId);
      }

      db.setTransactionSuccessful();

    } finally {
      closeDb();
    }
  }

  /**
   * Deletes by photo id only; the file-key fields of p are ignored.
   */
  public void delete(Photo p) throws IOException {
    try {
      this.openDb();

      int photoId = p.getPhotoId();
      int result = db.delete(TABLE_NAME_PHOTO, COL_PHOTO_ID + " = '" + photoId + "'", null);
      if (result <= 0) {
        throw new IOException("DB delete is failed@" + photoId);
      }

      db.setTransactionSuccessful();

    } finally {
      closeDb();
    }
  }

  public boolean check(String imageFilePath, String appThumbFileName, String cameraThumbFileName) {
    Photo photo = select(imageFilePath, appThumbFileName, cameraThumbFileName);

    boolean result;
    if (photo != null) {
      result = true;
    } else {
      result = false;
    }
    return result;
  }

  private Photo cursorToEntity(Cursor cursor) {
    // Each column is looked up by name in the cursor, so any projection containing these names
    // works.
    int photoId = cursor.getInt(cursor.getColumnIndex(COL_PHOTO_ID));
    String imageFilePath = cursor.getString(cursor.getColumnIndex(COL_IMAGE_FILEPATH));
    String appThumbFileName = cursor.getString(cursor.getColumnIndex(COL_APP_THUMB_FILENAME));
    String cameraThumbFileName = cursor.getString(cursor.getColumnIndex(COL_CAMERA_THUMB_FILENAME));
    String objectFormat = cursor.getString(cursor.getColumnIndex(COL_OBJECT_FORMAT));
    long objectCompressedSize = cursor.getLong(cursor.getColumnIndex(COL_OBJECT_COMPRESSED_SIZE));
    // Stays null when the stored text cannot be parsed; the ParseException is swallowed.
    Date captureDate = null;
    try {
      captureDate = iso8601DateFormat.parse( // ISO 8601
              cursor.getString(cursor.getColumnIndex(COL_CAPTURE_DATE)));
    } catch (ParseException e) {
      // ignore
    }
    String fileName = cursor.getString(cursor.getColumnIndex(COL_FILENAME));
    String videoFileName = cursor.getString(cursor.getColumnIndex(COL_VIDEO_FILENAME));
    int videoPlayTime = cursor.getInt(cursor.getColumnIndex(COL_VIDEO_PLAY_TIME));
    String serialNumber = cursor.getString(cursor.getColumnIndex(COL_SERIAL_NUMBER));

    // Every entity built here gets the fixed string "0" for that constructor argument.
    Photo p = new Photo(photoId, imageFilePath, appThumbFileName, cameraThumbFileName,
            objectFormat, objectCompressedSize, captureDate, fileName, videoFileName, videoPlayTime,
            "0", serialNumber);
    return p;
  }

  private static class DatabaseHelper extends SQLiteOpenHelper {
    public DatabaseHelper(Context context, String name, int version) {
      // No cursor factory is used, so the default cursor is created.
      super(context, name, null, version);
    }

    /**
     * The three file-key columns are UNIQUE, which is what lets select take only the first row.
     * SQLite still allows more than one NULL in a UNIQUE column.
     */
    private static final String CREATE_NEW_TABLE = "CREATE TABLE "
            + TABLE_NAME_PHOTO + " (" +
            COL_PHOTO_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
            COL_IMAGE_FILEPATH + " TEXT UNIQUE, " +
            COL_APP_THUMB_FILENAME + " TEXT UNIQUE, " +
            COL_CAMERA_THUMB_FILENAME + " TEXT UNIQUE, " +
            COL_OBJECT_FORMAT + " TEXT, " +
            COL_OBJECT_COMPRESSED_SIZE + " INTEGER, " +
            COL_CAPTURE_DATE + " TEXT, " +
            COL_FILENAME + " TEXT, " +
            COL_VIDEO_FILENAME + " TEXT, " +
            COL_VIDEO_PLAY_TIME + " INTEGER, " +
            COL_SERIAL_NUMBER + " TEXT" +
            ")";

    @Override
    public void onCreate(SQLiteDatabase db) {
      db.execSQL(CREATE_NEW_TABLE);
    }

    /**
     * Empty, so a version bump keeps the existing table unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
  }

  /**
   * Finds the in-app photo just before the given one, ordered by capture date and then id. Returns
   * null if the path is unknown or no earlier row exists.
   */
  public Photo selectOldPhoto(String imageFilePath) {
    // current file
    Photo currentPhoto = select(imageFilePath, null, null);

    if (currentPhoto != null){
      // Formatted with the same pattern used in save, so the text comparison below compares like
      // with like.
      String currentDate = iso8601DateFormat.format(currentPhoto.getCaptureDate());

      // Search an old file
      Photo oldPhoto = null;
      try {
        this.openDb();

        // A row counts as older if its date text is smaller, or equal with a smaller id. AND binds
        // tighter than OR, so the tie rule applies only to equal dates. Example: current (D, id
        // 5); rows (D, 3) and (earlier, 9) both qualify, and the date-descending order picks (D,
        // 3).
        String whereClause = WHERE_IN_APP + " and ( " +
                COL_CAPTURE_DATE + " < ? or " +
                COL_CAPTURE_DATE + " = ? and " +
                "abs( " + COL_PHOTO_ID + " ) < abs ( ? ) )";

        String[] whereArgs = new String[] {
                currentDate,
                currentDate,
                String.valueOf(currentPhoto.getPhotoId())
        };

        String orderBy = COL_CAPTURE_DATE + " desc, " +
                COL_PHOTO_ID + " desc";
        // Only the closest neighbour is returned.
        String limit = "1";

        Cursor cursor = db.query(TABLE_NAME_PHOTO, ALL_COLUMNS, whereClause, whereArgs, null, null, orderBy, limit);
        if (cursor.moveToFirst()) {
          oldPhoto = cursorToEntity(cursor);
        }
        cursor.close();

      } finally {
        closeDb();
      }
      return oldPhoto;
    }
    return null;
  }

  /**
   * Mirror of selectOldPhoto: finds the next in-app photo by capture date, then id, or returns
   * null.
   */
  public Photo selectNewPhoto(String imageFilePath) {
    // current file
    Photo currentPhoto = select(imageFilePath, null, null);

    if (currentPhoto != null) {
      String currentDate = iso8601DateFormat.format(currentPhoto.getCaptureDate());

      // Search a newer file
      Photo newPhoto = null;
      try {
        this.openDb();

        // For example, current (D, id 5): rows (D, 7) and (later, 2) both qualify, and the
        // ascending order picks (D, 7) first.
        String whereClause = WHERE_IN_APP + " and ( " +
                COL_CAPTURE_DATE + " > ? or " +
                COL_CAPTURE_DATE + " = ? and " +
                "abs( " + COL_PHOTO_ID + " ) > abs ( ? ) )";

        String[] whereArgs = new String[] {
                currentDate,
                currentDate,
                String.valueOf(currentPhoto.getPhotoId())
        };

        String orderBy = COL_CAPTURE_DATE + " asc, " +
                COL_PHOTO_ID + " asc";
        String limit = "1";

        Cursor cursor = db.query(TABLE_NAME_PHOTO, ALL_COLUMNS, whereClause, whereArgs, null, null, orderBy, limit);
        if (cursor.moveToFirst()){
          newPhoto = cursorToEntity(cursor);
        }
        cursor.close();

      } finally {
        closeDb();
      }
      return newPhoto;
    }
    return null;
  }

  public long numberOfPhotosInApp() {
    final long result;
    try {
      this.openDb();
      // Counts only rows with a non-null image path, the same filter selectPhotosInApp uses, so
      // the two agree.
      result = DatabaseUtils.queryNumEntries(db, TABLE_NAME_PHOTO, WHERE_IN_APP, null);

    } finally {
      closeDb();
    }
    return result;
  }
}
