package com.galvitro.lib.rexif.util;

import com.galvitro.lib.rexif.entity.EntryField;

/**
 * Sizes of the data that IFD entries describe.
 */
public class FieldDataAnalizer {

    private FieldDataAnalizer() {
    }

    /**
     * Byte length of an entry's data: its count times the size of its type, e.g. 3 RATIONALs give
     * 24. A type that TIFF does not define counts as 1 byte per value.
     * @param entryField entry
     * @return data length in bytes
     */
    public static int getDataLength(EntryField entryField) {
        return entryField.getCount() * getUnitSize(entryField.getType());
    }

    /**
     * @return the size in bytes of one value of the TIFF type, 1 for a type that TIFF does not define
     */
    public static int getUnitSize(short type) {
        switch (type) {
            case EntryField.TYPE_SHORT:
            case EntryField.TYPE_SSHORT:
                return 2;
            case EntryField.TYPE_LONG:
            case EntryField.TYPE_SLONG:
            case EntryField.TYPE_FLOAT:
                return 4;
            case EntryField.TYPE_RATIONAL:
            case EntryField.TYPE_SRATIONAL:
            case EntryField.TYPE_DOUBLE:
                return 8;
            default:
                return 1;
        }
    }
}
