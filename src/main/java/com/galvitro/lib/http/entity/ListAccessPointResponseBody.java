package com.galvitro.lib.http.entity;

import java.util.List;

/**
 * Reply of camera._listAccessPoints: the access points the camera has stored.
 */
public class ListAccessPointResponseBody extends CommandsResponseBody {

    private Results results;

    public Results getResults() {
        return results;
    }

    public static class Results {

        private List<AccessPoint> accessPoints;

        public List<AccessPoint> getAccessPoints() {
            return accessPoints;
        }
    }
}
