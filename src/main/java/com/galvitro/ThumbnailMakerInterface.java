package com.galvitro;

import com.galvitro.eventlistener.OnCreateThumbBitmapListener;
import com.galvitro.opengl.SightPosition;

import java.io.File;
import java.io.IOException;

/**
 * A library to create a thumbnail image for posting to a cooperation site, and a shooting composition (the top image of the album screen)
 */
public interface ThumbnailMakerInterface {

    /**
     * Fixed file names: writing again into the same directory targets the same file.
     */
    public static final String DESIGNATED_COMPOSITION_FILE_NAME = "designatedCompositionfile.jpg";

    public static final String TEMP_THUMB_FOR_POST_FILE_NAME = "tempThumbFile.jpg";

    public static final int THUMB_FOR_POST_SIDE_LENGTH = 210;

    /**
     * Starts creating a thumbnail image.
     *
     * @param listener
     */
    public void startCreateThumbForPost(OnCreateThumbBitmapListener listener);

    /**
     * Returns the camera position info.
     * @return the camera position info
     */
    public SightPosition getSight();

    /**
     * Designates a composition.
     *
     * @param activity
     * @param sight
     * @param dir
     * @return designated designatedComposition file
     * @throws IOException
     */
    public File designateComposition(ThetaBaseActivity activity, SightPosition sight, File dir) throws IOException;

}
