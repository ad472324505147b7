package com.galvitro.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Path
import android.graphics.Rect
import com.galvitro.eventlistener.OnGenerateLittlePlanetListener
import com.galvitro.lib.rexif.ExifReadException
import timber.log.Timber
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

object ImageUtility {

    /**
     * The horizon of a little planet lies on a circle of 1 / 3 of the side around its center.
     */
    private const val LITTLE_PLANET_SKY_RATIO = 3f

    /**
     * The source is decoded at 4 times the planet's side across, which keeps the detail near the
     * middle, where the image is stretched most.
     */
    private const val LITTLE_PLANET_SOURCE_SCALE = 4

    /**
     * Cuts a height-sized square starting at column height/2, so a 200x100 thumbnail uses columns
     * 50 to 149. Sources narrower than 1.5 times their height make getPixel throw.
     */
    @JvmStatic
    fun createCircleThumb(rawThumb: ByteArray): Bitmap {
        val source = BitmapFactory.decodeByteArray(rawThumb, 0, rawThumb.size)
        val bitmap = Bitmap.createBitmap(source.height, source.height, Bitmap.Config.ARGB_8888)
        val centerX: Int = source.height / 2
        val centerY: Int = source.height / 2

        for (y in 0 until source.height) {
            for (x in 0 until source.height) {
                val color = source.getPixel(x + source.height / 2, y)
                var alpha = loadA(color)
                val posX = centerX - x
                val posY = centerY - y
                // Pixels on or outside radius height/2 become fully transparent.
                if (posX * posX + posY * posY >= centerX * centerX) {
                    alpha = 0
                }
                bitmap.setPixel(x, y, makeArgb(alpha, loadR(color), loadG(color), loadB(color)))
            }
        }
        return bitmap
    }

    @JvmStatic
    @JvmOverloads
    fun createCircleThumbForDualfish(rawThumb: ByteArray, isSc2: Boolean = false): Bitmap? {
        var decoder: BitmapRegionDecoder? = null
        try {
            decoder =
                BitmapRegionDecoder.newInstance(rawThumb, 0, rawThumb.size, true)
            val rect = Rect()
            // For width 1000 the region is left 550, top 50, with a side of 400, inside the right
            // half of the image.
            rect.left = decoder.width / 2 + decoder.width / 20
            rect.top = decoder.width / 20
            rect.right = rect.left + 2 * (decoder.width / 5)
            rect.bottom = rect.top + 2 * (decoder.width / 5)

            // No rotation is applied for the THETA SC2
            val bitmap = decoder.decodeRegion(rect, null)
            val matrix = Matrix()
            if (!isSc2) {
                matrix.postRotate(-90f)
            }
            val bitmap2 = Bitmap.createBitmap(
                bitmap,
                0,
                0,
                2 * (decoder.width / 5),
                2 * (decoder.width / 5),
                matrix,
                true
            )

            val output = Bitmap.createBitmap(
                2 * (decoder.width / 5),
                2 * (decoder.width / 5), Bitmap.Config.ARGB_8888
            )
            val path = Path()

            // The radius is width/5, half the output side, so the circle touches all four edges.
            path.addCircle(
                (2 * (decoder.width / 5)).toFloat() / 2,
                (2 * (decoder.width / 5)).toFloat() / 2,
                (decoder.width / 5).toFloat(),
                Path.Direction.CCW
            )

            val canvas = Canvas(output)
            canvas.clipPath(path)
            canvas.drawBitmap(bitmap2, 0f, 0f, null)

            return output
        } catch (e: java.lang.Exception) {
            Timber.d("createCircleThumbForDualfish failed")
            return null
        } finally {
            decoder?.recycle()
        }
    }

    /**
     * Decodes the image at most maxSize pixels on its longer side, keeping its aspect: a
     * power-of-two sample size does most of the reduction while decoding, a scale the rest. A
     * 5376x2688 image asked at 1024 is decoded at 1344x672 and scaled to 1024x512. Returns null
     * when the file cannot be decoded.
     */
    @JvmStatic
    fun getResizedImage(file: File, maxSize: Int): Bitmap? {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(file.path, options)
        val longerSide = max(options.outWidth, options.outHeight)
        if (longerSide <= 0) {
            return null
        }
        options.inJustDecodeBounds = false
        options.inSampleSize = 1
        while (longerSide / (options.inSampleSize * 2) >= maxSize) {
            options.inSampleSize *= 2
        }
        val decoded = BitmapFactory.decodeFile(file.path, options) ?: return null
        val scale = maxSize.toFloat() / max(decoded.width, decoded.height)
        if (scale >= 1f) {
            return decoded
        }
        val resized = Bitmap.createScaledBitmap(
            decoded,
            (decoded.width * scale).roundToInt(),
            (decoded.height * scale).roundToInt(),
            true
        )
        decoded.recycle()
        return resized
    }

    /**
     * Tells whether the image is equirectangular (twice as wide as high), the only kind the
     * sphere views show. A relative path names a file of the app's private storage.
     *
     * @throws IOException when there is no file or it cannot be decoded
     */
    @JvmStatic
    @Throws(IOException::class)
    fun checkImageFormat(context: Context, imageFilePath: String?): Boolean {
        if (imageFilePath == null) {
            throw FileNotFoundException()
        }
        var file = File(imageFilePath)
        if (!file.isAbsolute) {
            file = context.getFileStreamPath(imageFilePath)
        }
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(file.path, options)
        if (options.outWidth <= 0) {
            throw IOException("Cannot decode $imageFilePath")
        }
        return options.outWidth == 2 * options.outHeight
    }

    /**
     * Makes the little planet of an equirectangular image: the ground seen from above, in the
     * middle, with the horizon on a circle and the sky all around. The tilt the image was taken
     * with (its XMP pose) is corrected first. The listener gets the picture before this returns.
     *
     * @throws IOException when the image cannot be decoded
     */
    @JvmStatic
    @Throws(IOException::class)
    fun generateLittlePlanet(
        imageFile: File,
        width: Int,
        height: Int,
        listener: OnGenerateLittlePlanetListener
    ) {
        val source = getResizedImage(imageFile, max(width, height) * LITTLE_PLANET_SOURCE_SCALE)
            ?: throw IOException("Cannot decode ${imageFile.path}")
        val sourceWidth = source.width
        val sourceHeight = source.height
        val sourcePixels = IntArray(sourceWidth * sourceHeight)
        source.getPixels(sourcePixels, 0, sourceWidth, 0, 0, sourceWidth, sourceHeight)
        source.recycle()

        // The little-planet projection has the sky in the middle; turned upside down first, it
        // has the ground there.
        val tilt = readTiltMatrix(imageFile).multi(CoordinateUtil.getTiltMatrixStrict(180.0, 0.0))
        val pixels = IntArray(width * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                val planet = CoordinateUtil.getSourcePositionForLittlePlanet(
                    Vector2((x + 0.5) / width, (y + 0.5) / height), LITTLE_PLANET_SKY_RATIO
                )
                val position = CoordinateUtil.getSourcePositionForTilt(planet, tilt)
                // Columns wrap around the sphere; rows end at the poles.
                val sourceX = CoordinateUtil.getAbsolutePosition(position.x, sourceWidth)
                val sourceY = min((position.y * sourceHeight).toInt(), sourceHeight - 1)
                pixels[y * width + x] = sourcePixels[sourceY * sourceWidth + sourceX]
            }
        }
        listener.onCreate(
            imageFile.path,
            Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
        )
    }

    /**
     * The tilt correction of the image's XMP pose; none when it has no XMP.
     */
    private fun readTiltMatrix(imageFile: File): Matrix3 {
        try {
            val xmp = XMPUtil(imageFile).xmp
            if (xmp != null) {
                return CoordinateUtil.getTiltMatrixStrict(
                    xmp.pitchDegrees ?: 0.0,
                    xmp.rollDegrees ?: 0.0
                )
            }
        } catch (e: IOException) {
            Timber.d(e, "No XMP in %s", imageFile)
        } catch (e: ExifReadException) {
            Timber.d(e, "No XMP in %s", imageFile)
        }
        return Matrix3.identity()
    }

    /**
     * ushr keeps alpha in the range 0 to 255, whereas shr would sign-extend it to a negative
     * value.
     */
    private fun loadA(color: Int): Int = color ushr 24

    private fun loadR(color: Int): Int = (color shr 16) and 0xFF

    private fun loadG(color: Int): Int = (color shr 8) and 0xFF

    private fun loadB(color: Int): Int = color and 0xFF

    private fun makeArgb(a: Int, r: Int, g: Int, b: Int): Int {
        return (a shl 24) or (r shl 16) or (g shl 8) or b
    }
}
