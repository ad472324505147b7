/*
 * Describes a failure as an exception that carries an int status, plus optional error strings or
 * an extra argument. The status is given directly, mapped from a string error code by convertCode,
 * or taken from a command error; with a command error, any accompanying camera errors are copied
 * into the string array. The message-only constructor and unmatched codes fall back to
 * STATUS_UNDEFINED_ERROR, 1013. Public status values and error strings let callers compare against
 * what getStatus and getErrors return.
 */
package com.galvitro.lib;

import com.galvitro.lib.ble.entity.Characteristic;
import com.galvitro.lib.ble.entity.ErrorTable;

import java.util.List;

/**
 * Theta Exception
 */
public class ThetaException extends Exception {

    /**
     * Fixed serial version, so serialized instances stay readable across builds as long as the
     * fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /* Unexpected error */
    public static final int STATUS_UNEXPECTED = 1006;
    /* Undefined error */
    public static final int STATUS_UNDEFINED_ERROR = 1013;
    /* BleCameraError */
    public static final int STATUS_BLE_CAMERA_ERROR = 9999;


    /**
     * Null unless set by the String[] constructor, or by the characteristic constructor when its
     * camera error list is not null; getErrors hands back this same array.
     */
    private String[] errors;
    /**
     * Every constructor assigns this field, and the message-only form uses STATUS_UNDEFINED_ERROR.
     */
    private int status;
    /**
     * Set only by the constructor that takes an Object argument; otherwise null.
     */
    private Object arg;

    public ThetaException(String msg) {
        super(msg);
        this.status = STATUS_UNDEFINED_ERROR;
    }

    /**
     * The code goes through convertCode, so "noFreeSpace" gives 1008 and any unknown code gives
     * 1013. A null code throws NullPointerException from equals.
     */
    public ThetaException(String code, String msg) {
        super(msg);
        this.status = this.convertCode(code);
    }

    public ThetaException(int status, String msg) {
        super(msg);
        this.status = status;
    }

    public ThetaException(int status, String msg, Object arg) {
        super(msg);
        this.status = status;
        this.arg = arg;
    }

    public ThetaException(int status, String msg, String[] errors) {
        super(msg);
        this.status = status;
        this.errors = errors;
    }

    /**
     * The message names the characteristic, and the status is read from commandError, so that
     * argument must not be null. Camera errors become the errors array in list order: a null list
     * leaves errors null, while an empty list gives a zero-length array.
     */
    public ThetaException(Characteristic characteristic, List<ErrorTable.CameraError> cameraError, ErrorTable.CommandError commandError) {
        super("failed characteristic:" + characteristic.name());
        this.status = commandError.getStatus();
        if (cameraError != null) {
            int i = 0;
            this.errors = new String[cameraError.size()];
        for (ErrorTable.CameraError error : cameraError) {
            this.errors[i++] = error.getValue();
        }
        }
    }

    public int getStatus() {
        return this.status;
    }

    public String[] getErrors() {
        return this.errors;
    }

    public Object getArg() {
        return this.arg;
    }

    // Error response code
    private static final String ERRORCODE_UNKNOWN_COMMAND = "unknownCommand";
    private static final String ERRORCODE_DISABLED_COMMAND = "disabledCommand";
    private static final String ERRORCODE_CAMERA_IN_EXCLUSIVE_USE = "cameraInExclusiveUse";
    private static final String ERRORCODE_MISSING_PARAMETER = "missingParameter";
    private static final String ERRORCODE_INVALID_PARAMETER_NAME = "invalidParameterName";
    private static final String ERRORCODE_INVALID_PARAMETER_VALUE = "invalidParameterValue";
    private static final String ERRORCODE_UNEXPECTED = "unexpected";
    private static final String ERRORCODE_SERVICE_UNAVAILABLE = "serviceUnavailable";
    private static final String ERRORCODE_NO_FREE_SPACE = "noFreeSpace";
    private static final String ERRORCODE_NO_FILE_NAME = "noFileName";
    private static final String ERRORCODE_UPLOAD_FILE_INVALID = "uploadFileInvalid";
    private static final String ERRORCODE_INVALID_SESSION_ID = "invalidSessionId";
    private static final String ERRORCODE_INVALID_FILE_FORMAT = "invalidFileFormat";
    private static final String ERRORCODE_CORRUPTED_FILE = "corruptedFile";
    private static final String ERRORCODE_CANCELED_SHOOTING = "canceledShooting";

    private static int convertCode(String code) {
        int errno = STATUS_UNDEFINED_ERROR;

        if (code.equals(ERRORCODE_UNKNOWN_COMMAND)) {
            errno = STATUS_UNKNOWN_COMMAND;
        } else if (code.equals(ERRORCODE_DISABLED_COMMAND)) {
            errno = STATUS_DISABLED_COMMAND;
        } else if (code.equals(ERRORCODE_CAMERA_IN_EXCLUSIVE_USE)) {
            errno = STATUS_CAMERA_IN_EXCLUSIVE_USE;
        } else if (code.equals(ERRORCODE_MISSING_PARAMETER)) {
            errno = STATUS_MISSING_PARAMETER;
        } else if (code.equals(ERRORCODE_INVALID_PARAMETER_NAME)) {
            errno = STATUS_INVALID_PARAMETER_NAME;
        } else if (code.equals(ERRORCODE_INVALID_PARAMETER_VALUE)
                || code.equals(ERRORCODE_UNEXPECTED)) {
            errno = STATUS_UNEXPECTED;
        } else if (code.equals(ERRORCODE_SERVICE_UNAVAILABLE)) {
            errno = STATUS_SERVICE_UNAVAILABLE;
        } else if (code.equals(ERRORCODE_NO_FREE_SPACE)) {
            errno = STATUS_NO_FREE_SPACE;
        } else if (code.equals(ERRORCODE_NO_FILE_NAME)) {
            errno = STATUS_NO_FILE_NAME;
        } else if (code.equals(ERRORCODE_UPLOAD_FILE_INVALID)) {
            errno = STATUS_UPLOAD_FILE_INVALID;
        } else if (code.equals(ERRORCODE_INVALID_SESSION_ID)) {
            errno = STATUS_INVALID_SESSION_ID;
        } else if (code.equals(ERRORCODE_INVALID_FILE_FORMAT)) {
            errno = STATUS_INVALID_FILE_FORMAT;
        } else if (code.equals(ERRORCODE_CORRUPTED_FILE)) {
            errno = STATUS_CORRUPTED_FILE;
        } else if (code.equals(ERRORCODE_CANCELED_SHOOTING)) {
            errno = STATUS_CANCELED_SHOOTING;
        }

        return errno;
    }

    // Shooting error strings
    public static final String ERROR_NO_MEMORY = "NO_MEMORY";
    public static final String ERROR_FILE_NUMBER_OVER = "FILE_NUMBER_OVER";
    public static final String ERROR_CAPTURE_HW_FAILED = "CAPTURE_HW_FAILED";
    public static final String ERROR_CANT_USE_THIS_CARD = "CANT_USE_THIS_CARD";
    public static final String ERROR_FORMAT_INTERNAL_MEM = "FORMAT_INTERNAL_MEM";
    public static final String ERROR_FORMAT_CARD = "FORMAT_CARD";
    public static final String ERROR_INTERNAL_MEM_ACCESS_FAIL = "INTERNAL_MEM_ACCESS_FAIL";
    public static final String ERROR_CARD_ACCESS_FAIL = "CARD_ACCESS_FAIL";
    public static final String ERROR_UNEXPECTED = "UNEXPECTED_ERROR";

    /**
     * Groups the nine shooting error strings above so callers can test membership; the error
     * strings declared further down are not in it.
     */
    public static final String[] SHOOTING_ERROR_LIST = {
            ERROR_NO_MEMORY,
            ERROR_FILE_NUMBER_OVER,
            ERROR_CAPTURE_HW_FAILED,
            ERROR_CANT_USE_THIS_CARD,
            ERROR_FORMAT_INTERNAL_MEM,
            ERROR_FORMAT_CARD,
            ERROR_INTERNAL_MEM_ACCESS_FAIL,
            ERROR_CARD_ACCESS_FAIL,
            ERROR_UNEXPECTED
    };

    // Error status
    public static final int STATUS_UNKNOWN_COMMAND = 1001;
    public static final int STATUS_DISABLED_COMMAND = 1002;
    public static final int STATUS_CAMERA_IN_EXCLUSIVE_USE = 1003;
    public static final int STATUS_MISSING_PARAMETER = 1004;
    public static final int STATUS_INVALID_PARAMETER_NAME = 1005;
    public static final int STATUS_INVALID_PARAMETER_VALUE = 1006;
    public static final int STATUS_SERVICE_UNAVAILABLE = 1007;
    public static final int STATUS_NO_FREE_SPACE = 1008;
    public static final int STATUS_NO_FILE_NAME = 1009;
    public static final int STATUS_UPLOAD_FILE_INVALID = 1010;
    public static final int STATUS_INVALID_CONTENT_TYPE = 1011;
    public static final int STATUS_INVALID_SESSION_ID = 1012;
    public static final int STATUS_AUTHENTICATION_ERROR = 1020;
    public static final int STATUS_INVALID_FILE_FORMAT = 1014;
    public static final int STATUS_CORRUPTED_FILE = 1015;
    public static final int STATUS_CANCELED_SHOOTING = 1016;
    /**
     * This status, the ones after it, and 1011 and 1020 above have no string code in convertCode.
     * They are set only through the int constructors or through a command error.
     */
    public static final int STATUS_POWER_OFF_SEQUENCE_RUNNING = 1017;
    public static final int STATUS_DEVICE_BUSY = 1018;
    public static final int STATUS_CANCELED_CONVERTING = 1019;

    // Error strings
    public static final String ERROR_NO_DATE_SETTING = "NO_DATE_SETTING";
    public static final String ERROR_INCORRECT_FW_FILE = "INCORRECT_FW_FILE";
    public static final String ERROR_NO_FW_FILE = "NO_FW_FILE";
    public static final String ERROR_WRITING_DATA = "WRITING_DATA";
    public static final String ERROR_FW_UPDATE_FAIL = "FW_UPDATE_FAIL";
    public static final String ERROR_BATTERY_CHARGE_FAIL = "BATTERY_CHARGE_FAIL";
    public static final String ERROR_COMPASS_CALIBRATION = "COMPASS_CALIBRATION";
    public static final String ERROR_NO_BATTERY_FOR_FW_UPDATE = "NO_BATTERY_FOR_FW_UPDATE";
    public static final String ERROR_HIGH_TEMPERATURE = "HIGH_TEMPERATURE";
    public static final String ERROR_CARD_DETECT_FAIL = "CARD_DETECT_FAIL";
}
