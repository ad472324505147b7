/*
 * Carries OptionNames for a my-setting get-options request; unlike GetOptionsParameters,
 * optionNames starts null until setOptionNames is called.
 */
package com.galvitro.lib.http.entity;

public class MySettingGetOptionsParameters extends MySettingParameters {
    private OptionNames optionNames;

    public OptionNames getOptionNames() {
        return optionNames;
    }

    public void setOptionNames(OptionNames optionNames) {
        this.optionNames = optionNames;
    }
}
