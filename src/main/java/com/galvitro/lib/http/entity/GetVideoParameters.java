package com.galvitro.lib.http.entity;

/**
 * Parameters of camera._getVideo (OSC1). _type "thumb" asks for the thumbnail; left out, the full
 * image is sent.
 */
public class GetVideoParameters extends Parameters {

    private String fileUri;

    private String _type;

    public GetVideoParameters(String fileUri) {
        this.fileUri = fileUri;
    }

    public void setType(String type) {
        this._type = type;
    }
}
