package com.galvitro.lib.http.entity;

/**
 * Reply of camera._convertVideoFormats. While the state is "inProgress" the id is polled with
 * /osc/commands/status; once "done", results holds the URL of the converted file.
 */
public class ConvertVideoFormatsResult extends CommandsResponseBody {

    private Results results;

    public Results getResults() {
        return results;
    }

    public static class Results {

        private String fileUrl;

        public String getFileUrl() {
            return fileUrl;
        }
    }
}
