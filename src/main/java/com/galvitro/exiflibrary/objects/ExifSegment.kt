/*
 * Holds an ordered list of Segment entries and an optional TiffHeader. Each lookup scans the list
 * in insertion order and hands the tag to the Ifd of the first segment whose ifdType matches, so
 * later segments of the same type are never consulted. Nothing is found until segments are added
 * with addSegment.
 */
package com.galvitro.exiflibrary.objects

import com.galvitro.exiflibrary.values.IfdType
import com.galvitro.exiflibrary.values.Tag
import java.nio.ByteBuffer
import java.nio.ByteOrder

class ExifSegment {
    private val segmentList = mutableListOf<Segment>()
    private var tiffHeader: TiffHeader? = null

    constructor()

    constructor(tiffHeader: TiffHeader) {
        this.tiffHeader = tiffHeader
    }

    /**
     * Throws NullPointerException when the object was built with the no-argument constructor,
     * because tiffHeader then stays null.
     */
    fun getByteOrder(): ByteOrder {
        return tiffHeader!!.byteOrder
    }

    fun addSegment(segment: Segment) {
        segmentList.add(segment)
    }

    fun getString(ifdType: IfdType, tag: Tag): String? {
        // Returns at the first type match even when that Ifd yields null, so null means either no
        // segment of that type or no such tag in it.
        segmentList.forEach { segument ->
            if (segument.ifdType == ifdType) {
                return segument.ifd.getString(tag)
            }
        }
        return null
    }

    fun getTagValue(ifdType: IfdType, tag: Tag): ByteBuffer? {
        segmentList.forEach { segument ->
            if (segument.ifdType == ifdType) {
                return segument.ifd.getTagValue(tag)
            }
        }
        return null
    }

    fun getIfdEntry(ifdType: IfdType, tag: Tag): IfdEntry? {
        segmentList.forEach { segument ->
            if (segument.ifdType == ifdType) {
                return segument.ifd.getIfdEntry(tag)
            }
        }
        return null
    }
}
