/*
 * Request body carrying a single state fingerprint, which is fixed when the object is built
 * because the field is final.
 */
package com.galvitro.lib.http.entity;

public class CheckForUpdateRequestBody extends RequestBody {

    private final String stateFingerprint;

    public CheckForUpdateRequestBody(String stateFingerprint) {
        this.stateFingerprint = stateFingerprint;
    }


    public String getStateFingerprint() {
        return stateFingerprint;
    }
}
