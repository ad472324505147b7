/*
 * Holds an ExifOSC1 and an XmpOSC1 together as one kotlinx-serializable value.
 */
package com.galvitro.thetalibrary.objects

import kotlinx.serialization.Serializable

@Serializable
data class MetadataOSC1(
    val exif: ExifOSC1,
    val xmp: XmpOSC1
)
