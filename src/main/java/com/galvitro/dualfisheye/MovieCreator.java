/*
 * Exports a trimmed dual-fisheye movie and registers it. MP4Creator writes the clip to a new file
 * in the exported-movie directory. Then a poster JPEG, a little-planet thumbnail and a circular
 * thumbnail are written to app-private storage, and finally a Photo entity is saved through
 * DBAdapter. Progress runs from 0 to 100: encoding maps to 0-97, and the later steps report 97,
 * 98, 99 and 100. On failure, store deletes the private images it recorded, and
 * createMovieAndImages deletes the output movie before rethrowing.
 */
package com.galvitro.dualfisheye;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;

import com.galvitro.R;
import com.galvitro.db.DBAdapter;
import com.galvitro.dualfisheye.mp4.MP4Creator;
import com.galvitro.dualfisheye.mp4.MediaCodecException;
import com.galvitro.dualfisheye.mp4.MediaCodecNotFoundException;
import com.galvitro.dualfisheye.mp4.TrackNotFoundException;
import com.galvitro.entity.Photo;
import com.galvitro.service.LittlePlanet;
import com.galvitro.util.FileUtil;
import com.galvitro.util.ImageUtility;
import com.galvitro.util.OnProgressListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.ExecutionException;

public class MovieCreator {

    private MovieCreator() {
    }

    /**
     * One mebibyte of headroom, added to the movie size before doubling in hasFreeSpace.
     */
    private static final long CONVERT_BUFFER_SIZE = 1024 * 1024;

    public static boolean hasFreeSpace(File movieFile) {
        File sdcard = new File(Environment.getExternalStorageDirectory().getPath());
        // Requires twice the movie size plus 1 MiB, e.g. a 100 MiB movie needs 202 MiB free on
        // external storage.
        long requiredStorageSize = (movieFile.length() + CONVERT_BUFFER_SIZE) * 2;
        if (requiredStorageSize > sdcard.getFreeSpace()) {
            return false;
        }
        return true;
    }

    public static void trimMovie(Context context, String inputFilePath, String outputFilePath,
            long beginningTimeUs, long endTimeUs, final OnProgressListener listener)
                    throws InterruptedException, ExecutionException, TrackNotFoundException,
                    MediaCodecNotFoundException, IOException, MediaCodecException {
        // When no listener is given, MP4Creator receives null instead of a wrapper. Progress is
        // passed through unscaled, unlike in createMovieAndImages.
        MP4Creator.create(inputFilePath, beginningTimeUs, endTimeUs,
                context.getCacheDir().getAbsolutePath(), getStitchedSoftware(context),
                outputFilePath, (listener == null) ? null : new OnProgressListener() {
                    @Override
                    public void onProgress(double progress) {
                        listener.onProgress(progress);
                    }
                });
    }

    /**
     * Builds the software string handed to MP4Creator from a string resource and this package's
     * versionName. A missing entry for the app's own package becomes an unchecked exception.
     */
    private static String getStitchedSoftware(Context context) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
        return String.format("%s for Android %s",
                context.getString(R.string.text_header_ricoh_theta), packageInfo.versionName);
    }

    /**
     * beginningTime and endTime are milliseconds and are converted to microseconds for MP4Creator.
     * listener must not be null, because it is called directly.
     */
    public static Photo createMovieAndImages(
            final Context context,
            File originalFile,
            int beginningTime,
            int endTime,
            int videoBitRate,
            final OnProgressListener listener) throws
                    InterruptedException,
                    ExecutionException,
                    MediaCodecNotFoundException,
                    IOException,
                    PosterFrameCreator.PosterFrameCreatingFailedException,
                    TrackNotFoundException,
                    MediaCodecException {
        File newFile = createNewFile(originalFile);

        try {
            MP4Creator.create(
                    originalFile.getAbsolutePath(),
                    beginningTime * 1000L,
                    endTime * 1000L,
                    context.getCacheDir().getAbsolutePath(),
                    getStitchedSoftware(context),
                    newFile.getAbsolutePath(),
                    new OnProgressListener() {
                        @Override
                        public void onProgress(double progress) {
                            // Hardwired 3 stages: 1. MP4Creator, 2. images, 3. DB.
                            listener.onProgress(97.0 * progress);
                        }
                    });

            listener.onProgress(97.0);

            // Integer division truncates, so a 12345 ms clip is recorded as 12 seconds.
            int playTimeSec = (int) ((endTime - beginningTime) / 1000);

            return store(context, newFile, new Date(), playTimeSec, listener);
        } catch (Throwable t) {
            newFile.delete();
            throw t;
        }
    }

    /**
     * Creates the export directory if it is absent and asks FileUtil for a path based on the
     * original file name inside that directory.
     */
    public static File createNewFile(File originalFile) {
        new File(Photo.EXTERNAL_EXPORTED_MOVIE_DIR).mkdirs();
        return new File(
                FileUtil.generateAvailableFilePath(
                        new File(Photo.EXTERNAL_EXPORTED_MOVIE_DIR, originalFile.getName()).getAbsolutePath(),
                        0));
    }
    /**
     * Each image name is set on the entity only after its file is written, so cleanup deletes only
     * files whose names were recorded. The database save runs last, after progress reaches 100, so
     * a failed save also removes the images.
     */
    private static Photo store(Context context, File movieFile, Date date, int playTimeSec,
            OnProgressListener listener)
                    throws PosterFrameCreator.PosterFrameCreatingFailedException, IOException {
        Photo movieEntity = toEntity(movieFile, date, playTimeSec);
        try {
            appendImages(context, movieFile, movieEntity, listener);

            listener.onProgress(100.0);

            new DBAdapter(context).save(movieEntity);

            return movieEntity;
        } catch (Throwable error) {
            if (movieEntity.getImageFilePath() != null) {
                context.deleteFile(movieEntity.getImageFilePath());
            }
            if (movieEntity.getAppThumbFileName() != null) {
                context.deleteFile(movieEntity.getAppThumbFileName());
            }
            if (movieEntity.getCameraThumbFileName() != null) {
                context.deleteFile(movieEntity.getCameraThumbFileName());
            }
            throw error;
        }
    }

    /**
     * The compressed size is read from the file on disk, so this must run after MP4Creator has
     * finished writing.
     */
    private static Photo toEntity(File movieFile, Date date, int playTime) {
        Photo movie = new Photo();
        movie.setObjectFormat("MP4");
        movie.setObjectCompressedSize(movieFile.length());
        movie.setCaptureDate(date);
        movie.setVideoFileName(movieFile.getAbsolutePath());
        movie.setVideoPlayTime(playTime);
        return movie;
    }

    private static void appendImages(Context context, File movieFile, Photo movieEntity,
            OnProgressListener listener)
                    throws PosterFrameCreator.PosterFrameCreatingFailedException, IOException {
        // All three image names share the movie's base name, e.g. clip.MP4 gives clip.JPG,
        // little_planet_thumbs_clip.JPG and camera_thumbs_clip.JPG.
        String nameWithoutExt = getNameWithoutExtension(movieFile.getName());
        String equiFileName = nameWithoutExt + ".JPG";
        byte[] posterFrame = createPosterFrame(movieFile);
        output(context, posterFrame, equiFileName);

        movieEntity.setImageFilePath(equiFileName);

        listener.onProgress(98.0);

        String littlePlannetTumbName = "little_planet_thumbs_" + nameWithoutExt + ".JPG";
        // The little-planet image is built from the poster JPEG just written to private storage,
        // so output must run first.
        compressAndRecycle(
            context,
            littlePlannetTumbName,
            LittlePlanet.create(context.getFileStreamPath(equiFileName)));
        movieEntity.setAppThumbFileName(littlePlannetTumbName);

        listener.onProgress(99.0);

        String circleTumbName = "camera_thumbs_" + nameWithoutExt + ".JPG";
        compressAndRecycle(
            context,
            circleTumbName,
            ImageUtility.createCircleThumb(posterFrame));
        movieEntity.setCameraThumbFileName(circleTumbName);
    }

    private static String getNameWithoutExtension(String name) {
        int lastPosition = name.lastIndexOf('.');
        // lastPosition > 0 keeps names with only a leading dot intact: .hidden stays .hidden,
        // while a.b.mp4 becomes a.b.
        return lastPosition > 0
                ? name.substring(0, lastPosition)
                : name;
    }

    /**
     * Encodes the poster bitmap as a quality-100 JPEG in memory, and recycles the bitmap even if
     * compression throws.
     */
    private static byte[] createPosterFrame(File movie) throws PosterFrameCreator.PosterFrameCreatingFailedException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        Bitmap bitmap = PosterFrameCreator.create(movie);
        try {
            bitmap.compress(
                    Bitmap.CompressFormat.JPEG,
                    100,
                    bout);
        } finally {
            bitmap.recycle();
        }
        return bout.toByteArray();
    }

    private static void output(Context context, byte[] bytes, String outputName)
            throws IOException {
        // MODE_PRIVATE replaces any existing file with the same name.
        FileOutputStream fos = context.openFileOutput(outputName, Context.MODE_PRIVATE);
        try {
            fos.write(bytes);
        } finally {
            fos.close();
        }
    }

    /**
     * Takes ownership of bitmap: it is recycled in every case, including when opening the output
     * file fails.
     */
    private static void compressAndRecycle(Context context, String outputName, Bitmap bitmap)
            throws IOException {
        try {
            FileOutputStream fos = context.openFileOutput(outputName, Context.MODE_PRIVATE);
            try {
                bitmap.compress(
                        Bitmap.CompressFormat.JPEG,
                        100,
                        fos);
            } finally {
                fos.close();
            }
        } finally {
            bitmap.recycle();
        }
    }
}
