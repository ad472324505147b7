/*
 * Three singleton outcomes of a Bluetooth operation: success, role failure, general failure.
 */
package com.galvitro.common.results

sealed class BluetoothResult {
    object Success : BluetoothResult()
    object FailedRoleError : BluetoothResult()
    object Failed : BluetoothResult()
}
