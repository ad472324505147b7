/*
 * Acts as a fragment-result callback taking (requestKey, bundle), and reads "requestCodeKey" from
 * the bundle to decide whether to launch.
 */
package com.galvitro.ui.settings.camera

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings

import androidx.activity.result.ActivityResultLauncher

// Opens the app's system settings page when the dialog result carries request code 10.
class BluetoothPermissionSettingListener(
    private val launcher: ActivityResultLauncher<Intent>
) : (String, Bundle) -> Unit {
    override fun invoke(requestKey: String, bundle: Bundle) {
        // A bundle without this key yields 0, which does not match, so nothing is launched.
        val requestCode = bundle.getInt("requestCodeKey")
        if (requestCode == 10) {
            val intent = Intent().apply {
                action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                data = Uri.parse("package:com.galvitro")
            }
            launcher.launch(intent)
        }
    }
}
