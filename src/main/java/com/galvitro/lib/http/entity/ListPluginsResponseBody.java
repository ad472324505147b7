package com.galvitro.lib.http.entity;

import java.util.List;

/**
 * Reply of camera._listPlugins: the plugins installed on the camera.
 */
public class ListPluginsResponseBody extends CommandsResponseBody {

    private Results results;

    public Results getResults() {
        return results;
    }

    public static class Results {

        private List<Plugins> plugins;

        public List<Plugins> getPlugins() {
            return plugins;
        }
    }
}
