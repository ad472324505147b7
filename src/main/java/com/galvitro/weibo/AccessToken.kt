/*
 * Decodes a JSON token reply, with SerialName mapping its snake_case keys.
 */
package com.galvitro.weibo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AccessToken(
    @SerialName("access_token")
    val accessToken: String,

    @SerialName("expires_in")
    val expireIn: String,

    val uid: String
)
