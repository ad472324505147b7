/*
 * Picks the storage permissions that the running Android API level needs, reports whether they are
 * granted, and drives the request flow. checkAndRequestStoragePermission reads the state from
 * checkStoragePermission. Full access calls onGranted and partial media access calls onUserSelect.
 * Only when storage is denied does it consult the rationale check and the optional onAskRequest
 * callback, then launch the launcher with the storagePermissions() array. The host object must be
 * an Activity or a Fragment, or the rationale step throws.
 */
package com.galvitro.common.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.Fragment

class PermissionUtil {

    enum class StoragePermissionState {
        GRANTED,
        DENIED,
        USER_SELECTED, // when READ_MEDIA_VISUAL_USER_SELECTED is granted
    }

    companion object {

        /**
         * Below API 33 only WRITE_EXTERNAL_STORAGE is requested. At 33 it is the image and video
         * permissions, and above 33 the partial-access permission is added, named by its literal
         * string.
         */
        fun storagePermissions(): Array<String> {
            return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU) {
                arrayOf(
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO,
                )
            } else {
                // API 34 and above
                arrayOf(
                    "android.permission.READ_MEDIA_VISUAL_USER_SELECTED",
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO,
                )
            }
        }

        fun checkSelfPermissions(
            context: Context,
            permissions: Array<String>,
        ): Boolean {
            // Returns true only if every listed permission is granted; an empty array gives true.
            return permissions.fold(arrayListOf<Int>()) { acc, s ->
                acc.add(context.checkSelfPermission(s))
                acc
            }.all { it == PackageManager.PERMISSION_GRANTED }
        }

        fun checkStoragePermission(context: Context): StoragePermissionState {
            // Above API 33 only READ_MEDIA_IMAGES decides full access and video permission is not
            // checked. If it is missing, the partial-access grant yields USER_SELECTED. At 33 and
            // below, all of storagePermissions() must be granted.
            return if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
                if (context.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED) {
                    StoragePermissionState.GRANTED
                } else if (context.checkSelfPermission("android.permission.READ_MEDIA_VISUAL_USER_SELECTED") == PackageManager.PERMISSION_GRANTED) {
                    StoragePermissionState.USER_SELECTED
                } else {
                    StoragePermissionState.DENIED
                }
            } else {
                if (checkSelfPermissions(context, storagePermissions())) {
                    StoragePermissionState.GRANTED
                } else {
                    StoragePermissionState.DENIED
                }
            }
        }

        private fun shouldShowRequestPermissionsRationale(
            fragment: Fragment,
            permissions: Array<String>,
        ): Boolean {
            // Each result is stored negated and then tested with any { !it }, so the method
            // returns true if any permission should show a rationale; an empty array gives false.
            return permissions.fold(arrayListOf<Boolean>()) { acc, s ->
                acc.add(!fragment.shouldShowRequestPermissionRationale(s))
                acc
            }.any { !it }
        }

        private fun shouldShowRequestPermissionsRationale(
            activity: Activity,
            permissions: Array<String>,
        ): Boolean {
            return permissions.fold(arrayListOf<Boolean>()) { acc, s ->
                acc.add(!activity.shouldShowRequestPermissionRationale(s))
                acc
            }.any { !it }
        }

        fun shouldShowRequestPermissionsRationale(
            activityOrFragment: Any,
            permissions: Array<String>,
        ): Boolean {
            // Dispatches on the runtime type to one of the two private overloads.
            return when (activityOrFragment) {
                is Activity -> shouldShowRequestPermissionsRationale(
                    activityOrFragment,
                    permissions,
                )
                is Fragment -> shouldShowRequestPermissionsRationale(
                    activityOrFragment,
                    permissions,
                )
                else -> throw Exception("Unknown host")
            }
        }

        /**
         * onAskRequest returns whether to go on with the request after the caller has shown its
         * rationale. With USER_SELECTED no request is launched.
         */
        fun checkAndRequestStoragePermission(
            context: Context,
            activityOrFragment: Any,
            permissionResultLauncher: ActivityResultLauncher<Array<String>>,
            onGranted: () -> Unit,
            onUserSelect: () -> Unit,
            onAskRequest: (() -> Boolean)? = null,
        ) {
            val permissions = storagePermissions()
            var doRequest = false

            when (checkStoragePermission(context)) {
                StoragePermissionState.GRANTED -> {
                    onGranted.invoke()
                }
                StoragePermissionState.USER_SELECTED -> {
                    onUserSelect.invoke()
                }
                else -> {
                    // If a rationale is due and a callback is given, the callback's answer
                    // decides. Otherwise the request goes ahead directly.
                    doRequest = if (shouldShowRequestPermissionsRationale(
                            activityOrFragment,
                            permissions,
                        ) && onAskRequest != null
                    ) {
                        onAskRequest.invoke()
                    } else {
                        true
                    }
                }
            }

            // The same array that was checked is launched, so above API 33 it includes the
            // partial-access permission.
            if (doRequest) {
                permissionResultLauncher.launch(permissions)
            }
        }
    }
}
