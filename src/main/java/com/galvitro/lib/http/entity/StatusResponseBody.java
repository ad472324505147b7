package com.galvitro.lib.http.entity;

/**
 * Reply of /osc/commands/status. Once the command is done, results holds the file it made: under
 * fileUri for OSC1 and under fileUrl for OSC2.
 */
public class StatusResponseBody extends CommandsResponseBody {

    private Results results;

    public Results getResults() {
        return results;
    }

    public static class Results {

        private String fileUri;

        private String fileUrl;

        public String getFileUri() {
            return fileUri;
        }

        public String getFileUrl() {
            return fileUrl;
        }
    }
}
