package com.galvitro.lib.http.entity;

/**
 * Reply of camera.getMetadata (OSC1): the Exif of a still image.
 */
public class MetadataResponseBody extends CommandsResponseBody {

    private Results results;

    public Results getResults() {
        return results;
    }

    public static class Results {

        private Exif exif;

        public Exif getExif() {
            return exif;
        }
    }
}
