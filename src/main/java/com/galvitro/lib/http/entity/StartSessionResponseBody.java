package com.galvitro.lib.http.entity;

/**
 * Reply of camera.startSession: the id of the session that later OSC1 commands carry.
 */
public class StartSessionResponseBody extends CommandsResponseBody {

    private Results results;

    public Results getResults() {
        return results;
    }

    public static class Results {

        private String sessionId;

        public String getSessionId() {
            return sessionId;
        }
    }
}
