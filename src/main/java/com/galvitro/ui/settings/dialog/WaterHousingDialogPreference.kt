/*
 * Preference that opens the preference_water_housing layout as its dialog and, once save is
 * called, turns a WaterHousingObject into its summary text.
 */
package com.galvitro.ui.settings.dialog

import android.content.Context
import android.util.AttributeSet

import androidx.preference.DialogPreference

import com.galvitro.R
import com.galvitro.thetalibrary.objects.WaterHousingObject

class WaterHousingDialogPreference(context: Context, attrs: AttributeSet?) :
    DialogPreference(context, attrs) {
    override fun getDialogLayoutResource(): Int {
        return R.layout.preference_water_housing
    }

    fun save(waterHousingObject: WaterHousingObject) {
        notifyChanged()
        summary = getDisplay(waterHousingObject)
    }

    /**
     * When waterHousing is false, the result is the off text whatever underWater holds; otherwise
     * underWater chooses the under-water text over the land text.
     */
    private fun getDisplay(waterHousingObject: WaterHousingObject): String {
        return if (!waterHousingObject.waterHousing) {
            context.getString(R.string.text_off)
        } else if (waterHousingObject.underWater) {
            context.getString(R.string.text_under_water_radio)
        } else {
            context.getString(R.string.text_land_radio)
        }
    }
}
