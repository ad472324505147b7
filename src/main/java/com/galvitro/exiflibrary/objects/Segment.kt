/*
 * Pairs an Ifd with the IfdType that ExifSegment lookups match on.
 */
package com.galvitro.exiflibrary.objects

import com.galvitro.exiflibrary.values.IfdType

data class Segment (
    val ifdType: IfdType,
    val ifd: Ifd
)
