/*
 * Tells whether the device is a Samsung one by looking for "samsung" in the brand, then the
 * manufacturer, lowercased with English rules.
 */
package com.galvitro.common.utils

import android.os.Build
import java.util.Locale

object DeviceUtil {
    fun isGalaxy(): Boolean {
        if (Build.BRAND != null) {
            if (Build.BRAND
                    .lowercase(Locale.ENGLISH)
                    .contains("samsung")
            ) {
                return true
            }
        }

        // Reached when the brand is null or does not match; the manufacturer then decides.
        if (Build.MANUFACTURER != null) {
            return Build.MANUFACTURER
                .lowercase(Locale.ENGLISH)
                .contains("samsung")
        }

        return false
    }
}
