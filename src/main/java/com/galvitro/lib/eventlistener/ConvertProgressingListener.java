/*
 * Abstract callback that receives conversion progress as a single float.
 */
package com.galvitro.lib.eventlistener;

public abstract class ConvertProgressingListener {
    public abstract void onConvert(float convertProgress);
}
