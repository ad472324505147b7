/*
 * Holds a bracket count and a list of per-bracket settings, and packs them into a byte array in
 * getValueArray, using OptionsTable lookups and ParseByteArray.fromShort for the encoding. The
 * array starts with one count byte followed by five bytes per bracket. The same two fields also
 * travel through a Parcel, with the list written as Serializable BracketParameters objects.
 */
package com.galvitro.lib.http.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.galvitro.lib.ble.ParseByteArray;
import com.galvitro.lib.ble.entity.OptionsTable;

import java.util.ArrayList;
import java.util.List;

public class AutoBracket implements Parcelable {
    private static final int NUMBER_SIZE = 1;
    private static final int SHUTTER_SPEED_SIZE = 1;
    private static final int ISO_SIZE = 2;
    private static final int INT16_SIZE = 2;
    private static final int INT8_SIZE = 1;
    private static final int COLOR_TEMP_SIZE = 2;
    private static final int SETTING_VALUES_SIZE = SHUTTER_SPEED_SIZE +
            ISO_SIZE + INT16_SIZE;

    private Integer _bracketNumber;
    private List<BracketParameters> _bracketParameters;

    public Integer getBracketNumber() {
        return _bracketNumber;
    }

    public void setBracketNumber(Integer _bracketNumber) {
        this._bracketNumber = _bracketNumber;
    }

    public List<BracketParameters> getBracketParameters() {
        return _bracketParameters;
    }

    public void setBracketParameters(List<BracketParameters> _bracketParameters) {
        this._bracketParameters = _bracketParameters;
    }

    public byte[] getValueArray() {
        // Length is 1 + 5 × _bracketNumber, so 3 brackets give 16 bytes. _bracketNumber must be
        // non-null. The list must not hold more entries than the count, or the writes run past the
        // end, while fewer entries leave trailing zero bytes.
        byte[] resultByteArray = new byte[NUMBER_SIZE + SETTING_VALUES_SIZE * _bracketNumber];
        // Only the low eight bits of the count are kept.
        resultByteArray[0] = _bracketNumber.byteValue();

        for (int i = 0; i < _bracketParameters.size(); i++) {

            // Bracket i starts at offset 1 + 5i, so for i = 2 it covers offsets 11 to 15. Bytes
            // 0–1 hold the two bytes made from the OptionsTable.Iso value, byte 2 the
            // OptionsTable.ShutterSpeed value, and bytes 3–4 the OptionsTable.ColorTemperature
            // value. ISO and colour temperature are unboxed here, so both must be non-null.
            byte[] isoByteArray = ParseByteArray.fromShort(OptionsTable.Iso.valueOf(_bracketParameters.get(i).getIso().shortValue()).getValue());
            resultByteArray[NUMBER_SIZE + (i * SETTING_VALUES_SIZE) + 0] = isoByteArray[0];
            resultByteArray[NUMBER_SIZE + (i * SETTING_VALUES_SIZE) + 1] = isoByteArray[1];

            byte shutterSpeedByte = OptionsTable.ShutterSpeed.idOf(_bracketParameters.get(i).getShutterSpeed()).getValue();
            resultByteArray[NUMBER_SIZE + (i * SETTING_VALUES_SIZE) + 2] = shutterSpeedByte;

            byte[] colorTempByteArray = ParseByteArray.fromShort(OptionsTable.ColorTemperature.valueOf(_bracketParameters.get(i).getColorTemperature().shortValue()).getValue());
            resultByteArray[NUMBER_SIZE + (i * SETTING_VALUES_SIZE) + 3] = colorTempByteArray[0];
            resultByteArray[NUMBER_SIZE + (i * SETTING_VALUES_SIZE) + 4] = colorTempByteArray[1];


        }


        return resultByteArray;
    }


    public AutoBracket() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue keeps a null count distinct from a number, and writeList writes each
        // BracketParameters as a Serializable object.
        dest.writeValue(this._bracketNumber);
        dest.writeList(this._bracketParameters);
    }

    protected AutoBracket(Parcel in) {
        // Reads back in write order. The list is a new ArrayList filled by readList.
        this._bracketNumber = (Integer) in.readValue(Integer.class.getClassLoader());
        this._bracketParameters = new ArrayList<BracketParameters>();
        in.readList(this._bracketParameters, BracketParameters.class.getClassLoader());
    }

    public static final Creator<AutoBracket> CREATOR = new Creator<AutoBracket>() {
        @Override
        public AutoBracket createFromParcel(Parcel source) {
            return new AutoBracket(source);
        }

        @Override
        public AutoBracket[] newArray(int size) {
            return new AutoBracket[size];
        }
    };


}
