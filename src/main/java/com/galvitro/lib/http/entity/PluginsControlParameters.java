/*
 * Request parameters carrying one action string, fixed at construction with no accessor.
 */
package com.galvitro.lib.http.entity;

public class PluginsControlParameters extends Parameters {

    private String action;

    public PluginsControlParameters(String action) {
        this.action = action;
    }
}
