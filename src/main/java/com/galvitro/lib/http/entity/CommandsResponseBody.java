package com.galvitro.lib.http.entity;

/**
 * Reply of a command: its name, state ("done", "inProgress" or "error"), the id to poll while it
 * is in progress, the progress so far and, in the "error" state, the error.
 */
public class CommandsResponseBody {

    private String name;

    private String state;

    private String id;

    private Progress progress;

    private Error error;

    public String getName() {
        return name;
    }

    public String getState() {
        return state;
    }

    public String getId() {
        return id;
    }

    public Progress getProgress() {
        return progress;
    }

    public Error getError() {
        return error;
    }

    public static class Progress {

        /**
         * From 0 to 1; stays null when the camera leaves it out.
         */
        private Float completion;

        public Float getCompletion() {
            return completion;
        }
    }

    public static class Error {

        private String code;

        private String message;

        public String getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }
}
