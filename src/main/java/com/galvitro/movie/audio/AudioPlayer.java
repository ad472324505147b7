/*
 * Plays a movie's audio through KyoeiAudioPlayer and keeps the listening direction in step with
 * both the viewer and the camera's recorded tilt. The constructor loads the file and builds a
 * reader over the file's RDTD box. start then launches a Timer that, while audio plays, reads the
 * next roll/pitch sample and feeds it into setDirection along with the last azimuth and elevation
 * from setCameraAngle. seekTo moves audio and tilt reader together, and release stops the timer
 * before closing the reader. The timer task, seekTo and release lock the reader object while using
 * it.
 */
package com.galvitro.movie.audio;

import android.content.Context;
import android.net.Uri;

import com.galvitro.eventlistener.OnMovieErrorListener;
import com.galvitro.lib.rexif.MovieTopBottomCorrectionReader;
import com.galvitro.lib.rexif.Mpeg4BoxReader;
import com.galvitro.lib.rexif.Mpeg4ReadException;
import com.galvitro.lib.rexif.entity.BoxType;
import com.galvitro.lib.rexif.entity.Mp4Box;
import com.galvitro.lib.rexif.entity.TopBottomCorrection;
import com.galvitro.movie.MovieEquirectangular;
import com.galvitro.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.kyoeieng.audioplayer360.KyoeiAudioPlayer;

public class AudioPlayer {

    private KyoeiAudioPlayer player = new KyoeiAudioPlayer();
    /**
     * Holds the result code from setDataSource. It is -1 until the constructor sets it, 0 means
     * success, and any other value means failure.
     */
    private int mp4ReadResult = -1;
    private Timer tiltCorrectionTimer;
    private MovieTopBottomCorrectionReader tiltReader;
    /**
     * Last values passed to setDirection. Azimuth and elevation come from setCameraAngle and roll
     * and pitch from setTiltCorrection, so each can update its half without losing the other.
     */
    private float currentAzimuth = 0;
    private float currentElevation = 0;
    private float currentRoll = 0;
    private float currentPitch = 0;

    private MovieEquirectangular.OnCompletionListener completionListener;
    private OnMovieErrorListener errorListener;

    /**
     * Creates the native player, registers callbacks, and loads the file path resolved from the
     * URI. A nonzero setDataSource result releases the player and throws an IOException carrying
     * that code. Any failure locating the first RDTD box or building the tilt reader also releases
     * the player before the exception propagates.
     */
    public AudioPlayer(Context context, Uri movieUri)
            throws IOException, Mpeg4ReadException {

        player.create(context);
        player.setCallbacks(new KyoeiAudioPlayer.PlayerCallbacks() {
            @Override
            public void onCompletion() {
                if (completionListener != null) {
                    completionListener.onCompletion();
                }
                // Reopens the tilt reader after the completion notification has been delivered. A
                // failure is passed to errorListener.
                try {
                    tiltReader.reOpen();
                } catch (IOException | Mpeg4ReadException e) {
                    errorListener.onException(e);
                }
            }

            @Override
            public void onAudioPlayerStarted() {

            }

            @Override
            public void onAudioPlayerStopped() {

            }
        });
        String fileName = FileUtil.getMovieFilePath(context, movieUri);
        mp4ReadResult = player.setDataSource(fileName);
        if (isStateNG()) {
            player.release();
            throw new IOException("can't use AudioPlayer360:" + mp4ReadResult);
        }
        try {
            File file = new File(fileName);
            Mp4Box rdtd = (Mp4Box) new Mpeg4BoxReader(file).searchBox(BoxType.RDTD).get(0);
            tiltReader = new MovieTopBottomCorrectionReader(file, rdtd);
        } catch (Exception e) {
            player.release();
            throw e;
        }
    }

    public void prepare() throws IOException {
        if (isStateOK()) {
        }
    }

    public void start() throws IOException, Mpeg4ReadException {
        player.start();
        // Aligns the tilt reader with the audio position so the applied tilt matches what is
        // heard. For example, starting at 12000 ms reads correction data from 12000 ms.
        tiltReader.setReadPosition(player.getCurrentPosition());
        // Cancels any timer from an earlier start so two tasks never apply tilt at once. A new
        // Timer is created because a cancelled Timer cannot schedule tasks.
        if (tiltCorrectionTimer != null) {
            tiltCorrectionTimer.cancel();
        }
        tiltCorrectionTimer = new Timer();
        TimerTask tiltCorrectionTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    // Updates only while audio is playing, so during a pause the last applied tilt
                    // stays in effect.
                    if (isPlaying()) {
                        TopBottomCorrection tilt;
                        synchronized (tiltReader) {
                            tilt = tiltReader.getTopBottomCorrection();
                        }
                        setTiltCorrection(tilt.getRoll(), tilt.getPitch());
                    }
                } catch (IOException | Mpeg4ReadException e) {
                    // A read error cancels only this task. The reader stays open until release.
                    cancel();
                }
            }
        };
        // Timer periods are in milliseconds, so the reader's interval sets how often a sample is
        // applied. The first run has no delay.
        int period = tiltReader.getCorrectionIntervalTime();
        tiltCorrectionTimer.schedule(tiltCorrectionTask, 0, period);
    }

    public void stop() {
        player.stop();
    }

    public void pause() {
        player.pause();
    }

    public void seekTo(int msec) {
        player.seekTo(msec);
        // Moves the tilt reader to the same millisecond position under its lock, because the timer
        // task reads it from another thread. Errors reach errorListener only if one is set.
        try {
            synchronized (tiltReader) {
                tiltReader.setReadPosition(msec);
            }
        } catch (IOException | Mpeg4ReadException e) {
            if (errorListener != null) {
                errorListener.onException(e);
            }
        }
    }

    public void setDirection(float azimuth, float elevation, float roll, float pitch, float yaw) {
        player.setDirection(azimuth, elevation, roll, pitch, yaw);
    }

    public void release() {
        // The timer is cancelled before the reader is closed so no task reads it afterwards.
        if (tiltCorrectionTimer != null) {
            tiltCorrectionTimer.cancel();
            tiltCorrectionTimer.purge();
        }
        if (tiltReader != null) {
            synchronized (tiltReader) {
                try {
                    tiltReader.close();
                } catch (IOException ignored) {
                }
            }
        }
        // Listeners are dropped so no callback reaches the caller after release.
        completionListener = null;
        errorListener = null;
        player.reset();
        player.release();
    }

    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public int getDuration() {
        return player.getDuration();
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public void setOnCompletionListener(MovieEquirectangular.OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setOnMovieErrorListener(OnMovieErrorListener listener) {
        errorListener = listener;
    }

    private boolean isStateOK() {
        return mp4ReadResult == 0;
    }

    private boolean isStateNG() {
        return mp4ReadResult != 0;
    }

    /**
     * Stores the viewer's horizontal and vertical angles and reapplies them together with the last
     * tilt. Yaw is always passed as 0.
     */
    public void setCameraAngle(float horizontalAngle, float verticalAngle) {
        currentAzimuth = horizontalAngle;
        currentElevation = verticalAngle;
        setDirection(currentAzimuth, currentElevation, currentRoll, currentPitch,  0.0f);
    }

    /**
     * Negates the recorded camera tilt to cancel it out. For example, a sample with roll 4.0 and
     * pitch -2.5 sets currentRoll to -4.0 and currentPitch to 2.5.
     */
    public void setTiltCorrection(float orientionRollDegree, float orientionPitchDegree) {
        //微調整（ロール補正）
        currentRoll = -orientionRollDegree;
        //微調整（ピッチ補正）
        currentPitch = -orientionPitchDegree;
        setDirection(currentAzimuth, currentElevation, currentRoll, currentPitch,  0.0f);
    }

}
