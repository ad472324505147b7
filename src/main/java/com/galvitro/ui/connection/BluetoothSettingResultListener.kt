/*
 * Fragment result callback that opens the app's details settings page through the given launcher
 * when the result bundle carries request code 10; the key argument is ignored.
 */
package com.galvitro.ui.connection

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.result.ActivityResultLauncher

class BluetoothSettingResultListener(private val launcher: ActivityResultLauncher<Intent>) :
    (String, Bundle) -> Unit {
    override fun invoke(key: String, bundle: Bundle) {
        val requestCode = bundle.getInt("requestCodeKey")
        // Bundle.getInt returns 0 for a missing key, so an absent code does nothing.
        if (requestCode == 10) {
            // Open the app's details settings page so the permission can be granted there.
            val intent = Intent().apply {
                action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                data = Uri.parse("package:com.galvitro")
            }
            launcher.launch(intent)
        }
    }
}
