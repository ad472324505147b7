/*
 * Two file types, FULL and THUMB, each carrying a lowercase string value.
 */
package com.galvitro.thetalibrary.values

enum class OSC1FileType(val value: String) {
    FULL("full"),
    THUMB("thumb")
}
