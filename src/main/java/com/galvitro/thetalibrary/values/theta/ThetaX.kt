/*
 * Lists the known version strings as enum constants and resolves a raw string back to its
 * constant.
 */
package com.galvitro.thetalibrary.values.theta

@Suppress("SpellCheckingInspection")
enum class ThetaX(val value: String) {
    VERSION_1_00_0("1.00.0"),
    VERSION_1_10_0("1.10.0"),
    VERSION_1_20_0("1.20.0"),
    VERSION_1_21_0("1.21.0"),
    VERSION_1_30_0("1.30.0"),
    VERSION_1_40_0("1.40.0"),
    VERSION_1_41_0("1.41.0"),
    VERSION_2_00_0("2.00.0"),
    VERSION_2_10_0("2.10.0");

    companion object {
        /**
         * Exact, case-sensitive match in declaration order; returns null for an unknown string
         * such as "1.50.0".
         */
        fun getFromValue(value: String): ThetaX? {
            return values().firstOrNull { it.value == value }
        }
    }
}
