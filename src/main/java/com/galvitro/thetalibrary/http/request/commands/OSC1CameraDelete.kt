/*
 * Serializable request parameters holding a single fileUri string.
 */
package com.galvitro.thetalibrary.http.request.commands

import kotlinx.serialization.Serializable

@Serializable
data class OSC1CameraDelete(
    val fileUri: String,
)
