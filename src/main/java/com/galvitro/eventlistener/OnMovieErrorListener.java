package com.galvitro.eventlistener;

/**
 * Listener for an error while a movie is opened or played.
 */
public interface OnMovieErrorListener {
    /**
     * Called with the exception that stopped the movie.
     */
    void onException(Exception e);
}
