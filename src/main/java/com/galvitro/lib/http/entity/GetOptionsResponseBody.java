package com.galvitro.lib.http.entity;

/**
 * Reply of camera.getOptions and camera._getMySetting: the options asked for.
 */
public class GetOptionsResponseBody extends CommandsResponseBody {

    private Results results;

    public Results getResults() {
        return results;
    }

    public static class Results {

        private Options options;

        public Options getOptions() {
            return options;
        }
    }
}
