/*
 * Carries the screen name read from the screen_name key of a JSON user reply.
 */
package com.galvitro.weibo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UserInfo(
    @SerialName("screen_name") val screenName: String
)
