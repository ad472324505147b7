/*
 * Checked exception with no message, raised when MP4 box sizes or box types fail validation.
 */
package com.galvitro.lib.rexif;

public class Mpeg4ReadException extends Exception {
}
