/*
 * Decodes the first video track of a source straight to a Surface using MediaExtractor and
 * MediaCodec, and keeps the shown frame in step with a position read from a PaceMakerIF. prepare()
 * must run first to pick the track and create the decoder. setSurface() then configures the
 * decoder, and the background AsyncMovieTask starts the codec once it sees the Configured state.
 * On each pass the loop reads the target position and seeks through the Seek helper when the last
 * frame is more than a second off. It holds frames that are ahead of the target and drops frames
 * that are well behind it. Shared fields are volatile and the helpers synchronized because both
 * the caller's thread and the task use them.
 */
package com.galvitro.movie;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Surface;

import com.galvitro.lib.rexif.Mpeg4ReadException;

import java.io.IOException;
import java.nio.ByteBuffer;

public class FrameLevelMoviePlayer {
    private static final String TAG = FrameLevelMoviePlayer.class.getSimpleName();

    private volatile MediaExtractor mExtractor;
    private volatile MediaCodec mDecoder;
    private volatile AsyncTask mTask;
    private volatile MediaFormat mFormat;
    private volatile MediaCodec.BufferInfo mBufferInfo;
    private volatile PaceMaker mPaceMaker = new PaceMaker();
    /**
     * Goes from Uninitialized to Configured in setSurface() and from Configured to Executing on
     * the task thread; the task idles while it stays Uninitialized.
     */
    private volatile CodecState mCodecState = CodecState.Uninitialized;
    private volatile Seek mSeek = new Seek();

    /**
     * Static, so it applies to every instance; when false, prepare() starts no decoding task.
     */
    private static boolean mIsLoop = true;

    private Surface mSurface;
    private Context mSourceContext;
    private Uri mSourceUri;

    private OnPreparedListener mOnPreparedListener;

    public static void setLoop(boolean loop) {
        mIsLoop = loop;
    }

    public int getCurrentPosition() {
        // Milliseconds of the last dequeued output frame, or 0 before prepare().
        return mBufferInfo == null ? 0 : (int)(mBufferInfo.presentationTimeUs / 1000);
    }

    public int getVideoWidth() {
        return mFormat != null ? mFormat.getInteger(MediaFormat.KEY_WIDTH) : 0;
    }

    public int getVideoHeight() {
        return mFormat != null ? mFormat.getInteger(MediaFormat.KEY_HEIGHT) : 0;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setPaceMaker(PaceMakerIF paceMaker) {
        mPaceMaker.setPaceMaker(paceMaker);
    }

    public void setDataSource(Context context, Uri uri) {
        mSourceContext = context;
        mSourceUri = uri;
    }

    public void setSurface(Surface surface) {
        mSurface = surface;
        // Needs prepare() to have created mDecoder and mFormat first.
        mDecoder.configure(mFormat, mSurface, null, 0);
        mCodecState = CodecState.Configured;
    }

    public void release() {
        // With the pace source detached, the target falls back to this player's own frame time;
        // cancel(true) interrupts the task.
        mPaceMaker.setPaceMaker(null);

        if (mTask != null)
            mTask.cancel(true);
        if (mDecoder != null)
            mDecoder.release();
        if (mExtractor != null)
            mExtractor.release();
    }

    public void prepare() throws IOException, Mpeg4ReadException {
        mBufferInfo = new MediaCodec.BufferInfo();

        mExtractor = new MediaExtractor();
        mExtractor.setDataSource(mSourceContext, mSourceUri, null);
        // Takes the first track whose MIME type starts with video/ and creates a decoder for that
        // type.
        for (int i = 0; i < mExtractor.getTrackCount(); i++) {
            mFormat = mExtractor.getTrackFormat(i);
            final String mime = mFormat.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("video/")) {
                mExtractor.selectTrack(i);
                mDecoder = MediaCodec.createDecoderByType(mime);
                break;
            }
        }

        // The listener may call setSurface() here, since the decoder and format now exist; the
        // task started below waits for that configuration either way.
        if (mOnPreparedListener != null)
            mOnPreparedListener.onPrepared(this);

        if (mIsLoop)
            mTask = new AsyncMovieTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void stop() {
        mDecoder.stop();
    }

    private enum CodecState {
        Uninitialized, Configured, Executing
    }

    private enum SeekState {
        None, Seeking, Sought
    }

    private class AsyncMovieTask extends AsyncTask<Void, Void, Void> {

        private boolean IsEOS = false;
        /**
         * Index of a decoded frame held back because it is ahead of the target; -1 when none is
         * held.
         */
        private int mWaitOutputIndex = -1;

        @Override
        protected Void doInBackground(Void... v) {
            while (!isCancelled()) {
                try {
                    // Wait until a surface has been set and the decoder configured
                    if (mCodecState == CodecState.Uninitialized) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                        }
                        continue;
                    }

                    // start() runs on the task thread, once per configuration.
                    if (mCodecState == CodecState.Configured) {
                        mDecoder.start();
                        mCodecState = CodecState.Executing;
                    }

                    final int currentPosition = mPaceMaker.getCurrentPosition();

                    // More than a second of drift starts a seek. For example, with the last frame
                    // at 5000 ms and a target of 3000 ms, the difference is 2000 and the frame is
                    // ahead, so reset() rewinds and flushes before the target becomes 3000. When
                    // the frame is behind, the seek goes forward without a flush.
                    if (mSeek.isNotSeeking() && Math.abs(mBufferInfo.presentationTimeUs / 1000 - currentPosition) > 1000) {
                        if (mBufferInfo.presentationTimeUs / 1000 > currentPosition)
                            reset();
                        mSeek.setSeek(currentPosition);
                    }
                    mSeek.seekIfNecessary(mExtractor);

                    // A held frame is rendered once the target catches up with it or a seek is
                    // running; until then the loop sleeps 1 ms and feeds no input.
                    if (mWaitOutputIndex >= 0) {
                        if (mSeek.isNotSeeking() && mBufferInfo.presentationTimeUs / 1000 > currentPosition) {
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException e) {
                            }
                            continue;
                        }
                        mDecoder.releaseOutputBuffer(mWaitOutputIndex, true);
                        mWaitOutputIndex = -1;
                    }
                    queueInputBuffer();

                    // Waits up to 1000 µs; mBufferInfo takes the frame's time, which
                    // getCurrentPosition() then reports.
                    int index = mDecoder.dequeueOutputBuffer(mBufferInfo, 1000);
                    if (index >= 0) {
                        mSeek.completeIfNecessary(mBufferInfo, FrameLevelMoviePlayer.this);
                        if (mSeek.isNotSeeking() && mBufferInfo.presentationTimeUs / 1000 > currentPosition) {
                            mWaitOutputIndex = index;
                            continue;
                        }
                        // Frames more than 66 ms behind are released unrendered: with a target of
                        // 1000 ms, a 900 ms frame gives 100 and is dropped, while a 950 ms frame
                        // gives 50 and is shown. During a seek every frame is shown.
                        if (mSeek.isNotSeeking() && currentPosition - mBufferInfo.presentationTimeUs / 1000 > 66) {
                            mDecoder.releaseOutputBuffer(index, false);
                        } else {
                            mDecoder.releaseOutputBuffer(index, true);
                        }
                    }
                    // At end of stream the decoder rewinds to 0, and the task polls every 10 ms
                    // until the pace source reports 0 or less, so the next loop starts together
                    // with the source.
                    if((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        reset();
                        int cur;
                        do {
                            cur = mPaceMaker.getCurrentPosition();
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                            }
                        } while (cur > 0);
                    }
                } catch (InterruptedException | IllegalStateException e) {
                    return null;
                }
            }
            return null;
        }

        private void queueInputBuffer() throws InterruptedException {
            if (IsEOS)
                return;
            if (Thread.currentThread().isInterrupted())
                throw new InterruptedException();
            // Waits up to 1000 µs for a free input buffer; if none is free, nothing is fed on this
            // pass.
            int index = mDecoder.dequeueInputBuffer(1000);
            if (index >= 0) {
                ByteBuffer buf;
                // getInputBuffer(int) exists from API 21; older releases index into the buffer
                // array.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    buf = mDecoder.getInputBuffer(index);
                } else {
                    @SuppressWarnings("deprecation")
                    ByteBuffer[] buffers = mDecoder.getInputBuffers();
                    buf = buffers[index];
                }
                int size = mExtractor.readSampleData(buf, 0);
                // A negative size means no samples remain, so one empty buffer flagged
                // end-of-stream is queued and input stops until reset().
                if (size < 0) {
                    mDecoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    IsEOS = true;
                } else {
                    mDecoder.queueInputBuffer(index, 0, size, mExtractor.getSampleTime(), 0);
                    mExtractor.advance();
                }
            }
        }

        private void reset() {
            // Rewinds the extractor to 0 and flushes the decoder. The fresh BufferInfo makes the
            // position read 0, and any held index becomes invalid after the flush, hence -1.
            IsEOS = false;
            mSeek.reset(mExtractor);
            mDecoder.flush();
            mBufferInfo = new MediaCodec.BufferInfo();
            mWaitOutputIndex = -1;
        }
    }

    /**
     * Serializes swapping and reading the pace source; with no source set, the target is the
     * player's own last frame time.
     */
    private class PaceMaker {
        private PaceMakerIF mPaceMakerIf;

        public synchronized void setPaceMaker(PaceMakerIF paceMakerIf) {
            mPaceMakerIf = paceMakerIf;
        }

        public synchronized int getCurrentPosition() {
            return mPaceMakerIf != null ? mPaceMakerIf.getCurrentPosition() : FrameLevelMoviePlayer.this.getCurrentPosition();
        }
    }

    /**
     * Tracks a seek in three steps: setSeek() records a target (Seeking), seekIfNecessary() moves
     * the extractor (Sought), and completeIfNecessary() returns to None once output lands near the
     * sync sample reached.
     */
    private class Seek {
        private SeekState mState = SeekState.None;
        private OnSeekCompleteListener mListener;
        private long mPosMs = 0;
        private long mLastOffset = 0;

        public synchronized void setCallback(OnSeekCompleteListener listener) {
            mListener = listener;
        }

        public synchronized boolean isSeeking() {
            return _isSeeking();
        }

        public synchronized boolean isNotSeeking() {
            return !_isSeeking();
        }

        public synchronized void reset(MediaExtractor extractor) {
            mState = SeekState.None;
            extractor.seekTo( 0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC );
        }

        public synchronized void setSeek(int msec) {
            // While a seek is running, a new request replaces the target only if it differs by 100
            // ms or more, so small jitter does not restart it.
            if (!_isSeeking() || Math.abs(mPosMs - msec) >= 100) {
                mState = SeekState.Seeking;
                mPosMs = msec;
            }
        }

        public synchronized void seekIfNecessary(MediaExtractor extractor) {
            if (mState == SeekState.Seeking) {
                // Converts ms to µs; SEEK_TO_PREVIOUS_SYNC lands on the sync sample at or before
                // the target, and that sample's time becomes mLastOffset.
                extractor.seekTo(mPosMs * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                mLastOffset = extractor.getSampleTime() / 1000;
                mState = SeekState.Sought;
            }
        }

        public synchronized void completeIfNecessary(MediaCodec.BufferInfo bufferInfo, FrameLevelMoviePlayer player) {
            if (_isSeeking()) {
                // With an offset of 2960 ms, a frame at 3000 ms gives 40 and ends the seek.
                if (Math.abs(bufferInfo.presentationTimeUs / 1000 - mLastOffset) < 100) {
                    mState = SeekState.None;
                    if (mListener != null)
                        mListener.onSeekComplete(player);
                }
            }
        }

        private boolean _isSeeking() { return mState != SeekState.None; }
    }

    /**
     * Supplies the target playback position in milliseconds.
     */
    public interface PaceMakerIF {
        int getCurrentPosition();
    }

    public interface OnPreparedListener {
        void onPrepared(FrameLevelMoviePlayer mp)  throws IOException, Mpeg4ReadException;
    }

    public interface OnSeekCompleteListener {
        void onSeekComplete(FrameLevelMoviePlayer mp);
    }
}
