package com.galvitro;

/**
 * What service/ThetaService tells the movie screen while it records.
 */
interface ThetaMovieStateCallback {
    void onChangeRecordedTime(int recordedTime);
}
