package com.galvitro.lib.http.entity;

/**
 * Body of /osc/commands/status: the id of the command whose progress is asked for.
 */
public class StatusRequestBody extends RequestBody {

    private final String id;

    public StatusRequestBody(String id) {
        this.id = id;
    }
}
