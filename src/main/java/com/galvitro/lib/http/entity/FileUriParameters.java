package com.galvitro.lib.http.entity;

/**
 * Names the files a command works on: one fileUri (OSC1 camera.getMetadata and camera.delete) or
 * a list of fileUrls (OSC2 camera.delete).
 */
public class FileUriParameters extends Parameters {

    private String fileUri;

    private String[] fileUrls;

    public FileUriParameters(String fileUri) {
        this.fileUri = fileUri;
    }

    public FileUriParameters(String[] fileUrls) {
        this.fileUrls = fileUrls;
    }
}
