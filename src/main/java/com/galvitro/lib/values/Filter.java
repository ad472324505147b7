package com.galvitro.lib.values;

/**
 * Define shooting filters.
 */
public enum Filter {
    /**
     * Specifies image processing based on HDR (high dynamic range) technology.
     */
    HDR,
    /**
     * Specifies image processing based on multi-shot noise reduction.
     */
    MULTI_SHOT_NOISE_REDUCTION,
    /**
     * Specifies no extra image processing is done.
     */
    NONE
}
