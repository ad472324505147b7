/*
 * Holds one image's EXIF metadata as a kotlinx.serialization data class, so it can be encoded or
 * decoded with keys matching these property names.
 */
package com.galvitro.thetalibrary.objects

import kotlinx.serialization.Serializable

@Serializable
data class ExifOSC1(
    val ExifVersion: String,
    val ImageDescription: String,
    val DateTime: String,
    val ImageWidth: Float,
    val ImageLength: Float,
    val ColorSpace: Float,
    val Compression: Float,
    val Orientation: Float,
    val Flash: Float,
    val FocalLength: Float,
    val WhiteBalance: Float,
    val ExposureTime: Float,
    val FNumber: Float,
    val ExposureProgram: Float,
    val ISOSpeedRatings: Float,
    val ApertureValue: Float,
    val BrightnessValue: Float,
    val ExposureBiasValue: Float,
    val GPSProcessingMethod: String? = null,
    val GPSLatitudeRef: String? = null,
    val GPSLatitude: Float? = null,
    val GPSLongitudeRef: String? = null,
    val GPSLongitude: Float? = null,
    val Make: String,
    val Model: String,
    val Software: String,
    val Copyright: String,
    val MakerNote: String
)
