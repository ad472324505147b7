package com.galvitro.lib.http.entity;

import java.util.List;

/**
 * Reply of camera._listAll (OSC1) and camera.listFiles (OSC2): one page of the files on the
 * camera, the number of files in all, and (OSC1) the token that asks for the next page.
 */
public class ListAllResponseBody extends CommandsResponseBody {

    private Results results;

    public Results getResults() {
        return results;
    }

    public static class Results {

        private List<Entry> entries;

        private int totalEntries;

        private String continuationToken;

        public List<Entry> getEntries() {
            return entries;
        }

        public int getTotalEntries() {
            return totalEntries;
        }

        public String getContinuationToken() {
            return continuationToken;
        }
    }
}
