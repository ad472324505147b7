/*
 * Holds the parsed reply; no code here assigns results or applications, so each getter returns
 * what the JSON gave, or null.
 */
package com.galvitro.lib.http.entity;

import java.util.List;

/**
 * Reply of camera._listApplications: the applications installed on the camera.
 */
public class ListApplicationsRsponseBody extends CommandsResponseBody {

    private Results results;

    public Results getResults() {
        return results;
    }

    public static class Results {

        private List<Applications> applications;

        public List<Applications> getApplications() {
            return applications;
        }
    }
}
