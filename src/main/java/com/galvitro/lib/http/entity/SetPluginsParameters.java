/*
 * Builds plugin-setting request parameters from a Plugins object's package name, force flag and
 * boot options.
 */
package com.galvitro.lib.http.entity;

public class SetPluginsParameters extends Parameters {

    private String packageName;
    private boolean boot;
    private boolean force;
    private String bootOptions;

    public SetPluginsParameters(Plugins plugins) {

        this.packageName = plugins.getPackageName();
        // Always true, whatever the source plugin's own boot flag says.
        this.boot = true;
        this.force = plugins.isForce();
        this.bootOptions = plugins.getBootOptions();
    }
}
