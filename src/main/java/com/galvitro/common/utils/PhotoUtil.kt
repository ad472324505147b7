/*
 * Classifies media files by file extension and by pixel dimensions, builds public storage paths
 * for saving images, videos and exported files, and writes JPEG thumbnails to app-private storage.
 * The three folder paths are built once, when the object is first used, from the public Pictures
 * and Movies directories plus a fixed folder name. makeFile and makeExportedFile create the folder
 * on demand before returning an absolute file path.
 */
package com.galvitro.common.utils

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import com.galvitro.thetalibrary.values.ImageFileFormat
import com.galvitro.thetalibrary.values.VideoFileFormat
import java.io.File
import java.io.FileNotFoundException

object PhotoUtil{
    /**
     * RICOH_THETA is a compile-time constant, so it can be used here above its declaration.
     */
    private val imagePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() +"/"+ RICOH_THETA
    private val videoPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).toString() +"/"+ RICOH_THETA
    private val exportedPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).toString() +"/"+ RICOH_THETA_EXPORTED
    const val RICOH_THETA = "RICOH THETA"
    const val RICOH_THETA_EXPORTED = "RICOH THETA EXPORTED"
    const val EXTENSION_JPG = "JPG"
    private const val EXTENSION_DNG = "DNG"
    const val EXTENSION_MP4 = "MP4"
    private const val LITTLE_PLANET_THUMB_SIDE_LENGTH = 210
    const val TEMP_FILE = "temp"
    const val CONVERTED_FILE = "temp_converted"

    fun getUri(filePath: String): Uri{
        return Uri.fromFile(File(filePath))
    }

    // Mime type values: 1 = image (JPG/DNG), 3 = MP4 video, 0 = unknown
    fun getMimeType(fileName: String): Int{
        // The extension comparison is case-sensitive: "a.JPG" maps to 1 but "a.jpg" maps to 0.
        return when (File(fileName).extension){
            EXTENSION_JPG -> 1
            EXTENSION_DNG -> 1
            EXTENSION_MP4 -> 3
            else -> 0
        }
    }
    fun isDNG(fileName: String): Boolean{
        return File(fileName).extension == EXTENSION_DNG
    }
    fun isVideo(fileName: String): Boolean{
        return getMimeType(fileName) == 3
    }
    /**
     * Only the width is compared with the format's width, so any video of that width counts. The
     * same holds for the 5.7K and 8K checks below.
     */
    fun is4KVideo(fileName: String, width: Int): Boolean {
        return isVideo(fileName) && width == VideoFileFormat.MP4_3840_1920_264.width
    }

    fun is5point7KVideo(fileName: String, width: Int): Boolean {
        return isVideo(fileName) && width == VideoFileFormat.MP4_5760_2880_264_30.width
    }

    fun is8KVideo(fileName: String, width: Int): Boolean {
        return isVideo(fileName) && width == VideoFileFormat.MP4_7680_3840_264_10.width
    }

    /**
     * Same rule as FirmwareUtil.getFileNameForPath: the text after the last "/".
     */
    fun getCameraFileName(fileUrl: String): String {
        val fileUrlArray = fileUrl.split("/")
        return fileUrlArray[fileUrlArray.size - 1]
    }

    /**
     * True when any entry of the chosen enum matches both width and height exactly.
     */
    fun isThetaFormat(width: Int, height: Int, isImage: Boolean): Boolean {
        if (isImage) {
            ImageFileFormat.values().forEach {
                if (it.width == width && it.height == height) {
                    return true
                }
            }
        } else {
            VideoFileFormat.values().forEach {
                if (it.width == width && it.height == height) {
                    return true
                }
            }
        }
        return false
    }
    fun saveAppThumbFile(context: Context, appImageThumbFileName: String, bitmap: Bitmap) {
        context.openFileOutput(appImageThumbFileName, Context.MODE_PRIVATE).use {
            // The bitmap is scaled to a 210 by 210 square whatever its aspect ratio, then written
            // at JPEG quality 100. MODE_PRIVATE replaces any existing file of that name.
            val scaledBitmap = Bitmap.createScaledBitmap(bitmap, LITTLE_PLANET_THUMB_SIDE_LENGTH, LITTLE_PLANET_THUMB_SIDE_LENGTH, true)
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
        }
    }
    @Throws(FileNotFoundException::class)
    fun saveVideoFirstFrameFile(context: Context, appImageThumbFileName: String, bitmap: Bitmap) {
        context.openFileOutput(appImageThumbFileName, Context.MODE_PRIVATE).use {
            // Writes a full-size copy with no scaling, unlike saveAppThumbFile.
            Bitmap.createBitmap(bitmap).compress(Bitmap.CompressFormat.JPEG, 100, it)
        }
    }

    fun makeFile(isImages: Boolean, fileName: String): String{

        // Images go under Pictures and all other files under Movies.
        return (if(isImages) {
            makeDirectory(imagePath)
            File(imagePath,fileName)
        }else{
            makeDirectory(videoPath)
            File(videoPath,fileName)
        }).absolutePath
    }

    fun makeExportedFile(fileName: String): String{
        makeDirectory(exportedPath)
        return File(exportedPath, fileName).absolutePath
    }
    private fun makeDirectory(path: String){
        File(path).also{
            if(!it.exists()){
                it.mkdirs()
            }
        }
    }

    /**
     * Only two MIME strings are returned, so images are always reported as JPEG.
     */
    fun getMimeTypeString(isImage: Boolean): String {
        return if(isImage) "image/jpeg" else "video/mp4"
    }
}
