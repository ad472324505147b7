package com.galvitro.movie;

import android.graphics.SurfaceTexture;

/**
 * Shader program that draws movie frames arriving through a SurfaceTexture.
 */
public interface MovieShader {

    /**
     * Makes this the program in use, so the uniforms and draws that follow go to it.
     */
    void attach();

    /**
     * Takes the texture transform of the frame just latched by updateTexImage.
     *
     * @param surfaceTexture the texture the movie player draws into
     */
    void updateTransformMatrix(SurfaceTexture surfaceTexture);
}
