package com.galvitro.lib.http.reference;

/**
 * Mutable cancel flag holder. It starts false until set.
 */
public class FirmWareCancel {

    private boolean isCancelFlg = false;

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
