/*
 * Carries OptionNames for a get-options request, starting with a freshly built OptionNames rather
 * than null.
 */
package com.galvitro.lib.http.entity;

public class GetOptionsParameters extends Parameters {

    private OptionNames optionNames = new OptionNames();

    public OptionNames getOptionNames() {
        return optionNames;
    }

    public void setOptionNames(OptionNames optionNames) {
        this.optionNames = optionNames;
    }
}
