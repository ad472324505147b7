/*
 * Finds firmware entries in a list by exact version or by file-name fragment, and decides whether
 * one dotted version string is older than another. Both lookups scan the list in order and return
 * the first match. The version check splits both strings on "." and compares the blocks as
 * integers from left to right. Each string must have the block count that the camera model calls
 * for, or the check returns false.
 */
package com.galvitro.common.utils

import com.galvitro.thetalibrary.objects.FirmwareInfo
import com.galvitro.thetalibrary.objects.FirmwareObject
import com.galvitro.thetalibrary.values.FirmwareUpType
import com.galvitro.thetalibrary.values.theta.ThetaModel
import timber.log.Timber

object FirmwareUtil {
    const val FIRMWARE_FILE_EXTENSION = "frm"
    private const val FIRMVERSION_SEPARATOR = "."

    // Number of firmware version blocks (blocks separated by ".", e.g. 3.60. => The number of block is 2.)
    private const val FIRMVERSION_BLOCK_COUNT = 2
    /**
     * Used for THETA_Z1 and for every model other than the two SC2 variants.
     */
    private const val V_Z1_FIRMVERSION_BLOCK_COUNT = 3

    fun getFromVersion(
        firmwareList: List<FirmwareObject>,
        version: String
    ): FirmwareObject? {
        firmwareList.forEach {
            if (version == it.version) {
                return it
            }
        }
        return null
    }

    /**
     * Matching is by substring, so a short name can match a longer path. Within each entry the
     * full-file path is tested before the patch path, so an entry matching both is reported as
     * FULL; no match gives (null, null).
     */
    fun getFromFileName(firmwareInfo: FirmwareInfo, filName: String): Pair<FirmwareObject?, FirmwareUpType?> {
        firmwareInfo.firmwareList.forEach {
            if (it.filePath?.contains(filName) == true) {
                return Pair(it, FirmwareUpType.FULL)
            } else if (it.patchFilePath?.contains(filName) == true) {
                return Pair(it, FirmwareUpType.DIFF)
            }
        }
        return Pair(null, null)
    }

    fun getFileNameForPath(filePath: String): String {
        // Returns the text after the last "/": a path without "/" comes back whole, and one ending
        // in "/" gives an empty string.
        val filePathArr = filePath.split(Regex("/"))
        return filePathArr[filePathArr.size - 1]
    }

    /**
     * True only when comparedFirmStr is strictly lower than latestVersion. For THETA_Z1, "1.20.3"
     * against "1.21.0" has equal first blocks, then 20 < 21 gives true. Equal versions, a wrong
     * block count or a non-numeric block give false.
     */
    fun comparedFirmVersion(
        comparedFirmStr: String,
        latestVersion: String,
        model: ThetaModel,
    ): Boolean {
        val firmVersionBlockCount = when (model) {
            ThetaModel.THETA_Z1 -> V_Z1_FIRMVERSION_BLOCK_COUNT
            ThetaModel.THETA_SC2, ThetaModel.THETA_SC2_B2B -> FIRMVERSION_BLOCK_COUNT
            else -> V_Z1_FIRMVERSION_BLOCK_COUNT
        }
        val comparedFirmVer = comparedFirmStr.split(FIRMVERSION_SEPARATOR)
        val firmVer = latestVersion.split(FIRMVERSION_SEPARATOR)
        if (firmVersionBlockCount != firmVer.size ||
            firmVersionBlockCount != comparedFirmVer.size
        ) {
            return false
        }
        for (i: Int in 0 until firmVersionBlockCount) {
            try {
                val firmBlock = Integer.parseInt(firmVer[i])
                val comparedFirmBlock = Integer.parseInt(comparedFirmVer[i])
                if (firmBlock != comparedFirmBlock) {
                    // The first differing block decides, so later blocks are never read.
                    return comparedFirmBlock < firmBlock
                }
            } catch (e: Exception) {
                Timber.e("Failed to parse firm version.")
                return false
            }
        }
        return false
    }
}
