/*
 * Abstract callbacks for receiving data, one per stage: a start with a long limit, byte chunks,
 * completion, an exception, or cancellation.
 */
package com.galvitro.lib.eventlistener;

public abstract class DataReceivingListener {
    public abstract void onStart(long max);

    public abstract void onDataReceive(byte[] data);

    public abstract void onComplete();

    public abstract void onException(Exception e);

    public abstract void onCancelled();

}
