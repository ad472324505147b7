package com.galvitro.lib.http.reference;

/**
 * Mutable cancel flag holder. It starts false until set. Volatile, as the transfer's worker thread
 * reads what the UI thread sets.
 */
public class FirmWareCancel {

    private volatile boolean isCancelFlg = false;

    /**
     * @return boolean.
     */
    public boolean isCancelFlg() {
        return isCancelFlg;
    }

    /**
     * @param cancelFlg boolean.
     */
    public void setCancelFlg(boolean cancelFlg) {
        isCancelFlg = cancelFlg;
    }

}
