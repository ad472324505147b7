/*
 * Abstract callbacks that report an int maximum at start and then int progress values.
 */
package com.galvitro.lib.eventlistener;

public abstract class FirmProgressListener {
    public abstract void onStart(int max);

    public abstract void onProgress(int progress);
}
