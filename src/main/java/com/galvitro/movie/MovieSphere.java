package com.galvitro.movie;

/**
 * Sphere mesh that a movie frame is mapped onto.
 */
public interface MovieSphere {

    /**
     * Draws the mesh with the movie texture, using the program in use.
     */
    void draw();
}
