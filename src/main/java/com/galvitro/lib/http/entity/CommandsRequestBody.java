package com.galvitro.lib.http.entity;

/**
 * Body of /osc/commands/execute: the command name and its parameters.
 */
public class CommandsRequestBody extends RequestBody {

    private final String name;

    private final Parameters parameters;

    public CommandsRequestBody(String name, Parameters parameters) {
        this.name = name;
        this.parameters = parameters;
    }
}
