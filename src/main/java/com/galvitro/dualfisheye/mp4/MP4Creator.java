/*
 * Converts a time range of a movie in three stages. The frames are decoded onto a GL texture and
 * drawn into an H.264 encoder's input surface, and the encoded frames are muxed into a temporary
 * MP4 file. The audio samples of the same range are then copied into that file unchanged. Finally
 * the file is rewritten with a uuid box added to each video track, and the chunk offsets are moved
 * when the movie box comes before the media data. One pass of a single loop feeds the decoder,
 * renders a decoded frame and drains the encoder.
 */
package com.galvitro.dualfisheye.mp4;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.ChunkOffsetBox;
import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.TrackBox;
import com.coremedia.iso.boxes.UserBox;
import com.coremedia.iso.boxes.mdat.MediaDataBox;
import com.galvitro.dualfisheye.DualfisheyeParameters;
import com.galvitro.dualfisheye.DualfisheyeParametersReader;
import com.galvitro.dualfisheye.opengl.MovieFrameDrawer;
import com.galvitro.opengl.OpenGLException;
import com.galvitro.opengl.Texture;
import com.galvitro.util.OnProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeoutException;

/**
 * Writes a part of a movie as an equirectangular H.264 movie: the frames are decoded onto a GL
 * texture, drawn by MovieFrameDrawer (stitched when the movie is dual-fisheye, as they are
 * otherwise) into the encoder's input surface, and muxed with the part's audio copied as it is.
 * The result carries the spherical video metadata (the uuid box of Google's Spherical Video V1)
 * naming the stitching software.
 */
public class MP4Creator {

    private static final String OUTPUT_MIME = "video/avc";
    /**
     * Used when the input track's format gives no frame rate.
     */
    private static final int DEFAULT_FRAME_RATE = 30;
    /**
     * In seconds, so the encoder is asked for one key frame per second.
     */
    private static final int I_FRAME_INTERVAL = 1;
    /**
     * Bit rate per pixel and frame, e.g. 1920 x 960 at 30 frames gives about 11 Mbps.
     */
    private static final float BITS_PER_PIXEL = 0.2f;
    /**
     * Each dequeue waits at most 10 ms, so the loop keeps feeding, rendering and draining without
     * blocking on any one codec.
     */
    private static final long CODEC_TIMEOUT_US = 10000;
    /**
     * How long a rendered frame may take to reach the SurfaceTexture before the conversion fails.
     */
    private static final long FRAME_TIMEOUT_MS = 3000;
    /**
     * Size of the audio copy buffer when the track's format gives no maximum input size.
     */
    private static final int DEFAULT_SAMPLE_SIZE = 1024 * 1024;
    /**
     * Config attribute key asking eglChooseConfig for a config whose window surface can feed a
     * MediaCodec input surface.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    /**
     * The 16-byte type given to the uuid box that is added to each video track.
     */
    private static final byte[] SPHERICAL_UUID = {
            (byte) 0xFF, (byte) 0xCC, (byte) 0x82, 0x63, (byte) 0xF8, 0x55, 0x4A, (byte) 0x93,
            (byte) 0x88, 0x14, 0x58, 0x7A, 0x02, 0x52, 0x1F, (byte) 0xDD};

    private MP4Creator() {
    }

    /**
     * Converts the part of the movie between the two times. Runs on the calling thread, which
     * must not be the main thread (the decoder's frames are announced there); interrupting it
     * cancels the conversion.
     * @param inputPath          movie to convert
     * @param beginningTimeUs    start of the part, in microseconds
     * @param endTimeUs          end of the part, in microseconds
     * @param cacheDir           directory for the intermediate file
     * @param stitchingSoftware  name written as the stitching software
     * @param outputPath         file to write
     * @param listener           progress from 0 to 1, or null
     * @throws InterruptedException        when the thread is interrupted
     * @throws TrackNotFoundException      when the movie has no video track
     * @throws MediaCodecNotFoundException when the device has no codec for the video
     * @throws IOException                 when a file cannot be read or written
     * @throws MediaCodecException         when a codec or the drawing fails
     */
    public static void create(String inputPath, long beginningTimeUs, long endTimeUs, String cacheDir,
            String stitchingSoftware, String outputPath, OnProgressListener listener)
                    throws InterruptedException, TrackNotFoundException, MediaCodecNotFoundException,
                    IOException, MediaCodecException {
        // The movie's parameters are read first, so a read failure throws before any temporary
        // file exists.
        DualfisheyeParameters params = DualfisheyeParametersReader.read(new File(inputPath));
        // The intermediate file lives in cacheDir and is deleted in the outer finally, whether the
        // conversion succeeds or fails.
        File muxed = File.createTempFile("converting", ".mp4", new File(cacheDir));
        try {
            // Separate extractors for video and audio, so each keeps its own selected track and
            // read position.
            MediaExtractor video = new MediaExtractor();
            MediaExtractor audio = new MediaExtractor();
            MediaMuxer muxer = null;
            Muxing muxing = new Muxing();
            try {
                video.setDataSource(inputPath);
                audio.setDataSource(inputPath);
                int videoTrack = findTrack(video, "video/");
                if (videoTrack < 0) {
                    throw new TrackNotFoundException("video/");
                }
                int audioTrack = findTrack(audio, "audio/");
                muxer = new MediaMuxer(muxed.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                muxing.muxer = muxer;
                // The audio track has to be added here, before drain starts the muxer on the
                // encoder's format change, because a started muxer takes no new tracks; -1 marks a
                // movie without audio.
                int audioMuxerTrack = audioTrack < 0 ? -1 : muxer.addTrack(audio.getTrackFormat(audioTrack));

                convertVideo(params, video, videoTrack, muxing, beginningTimeUs, endTimeUs, listener);
                if (audioTrack >= 0) {
                    copyAudio(audio, audioTrack, muxer, audioMuxerTrack, beginningTimeUs, endTimeUs);
                }
                // Cleared before stop so the finally block does not stop the muxer a second time.
                muxing.started = false;
                muxer.stop();
            } catch (IllegalStateException e) {
                throw new MediaCodecException(e);
            } finally {
                if (muxer != null) {
                    if (muxing.started) {
                        try {
                            muxer.stop();
                        } catch (IllegalStateException e) {
                            // Already failing: the first error is the one reported.
                        }
                    }
                    muxer.release();
                }
                video.release();
                audio.release();
            }
            // Runs only after the muxer is stopped and released, when the temporary file is
            // complete.
            writeWithSphericalMetadata(muxed, outputPath, stitchingSoftware);
        } finally {
            muxed.delete();
        }
        if (listener != null) {
            // Progress reaches 1.0 only after the output file is fully written.
            listener.onProgress(1.0);
        }
    }

    /**
     * The muxer is started once the encoder gives its output format, after the audio track has
     * been added.
     */
    private static class Muxing {
        MediaMuxer muxer;
        int videoTrack = -1;
        boolean started;
    }

    private static int findTrack(MediaExtractor extractor, String mimePrefix) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(mimePrefix)) {
                // Selecting the track here is what makes later readSampleData calls return this
                // track's samples.
                extractor.selectTrack(i);
                return i;
            }
        }
        return -1;
    }

    private static void convertVideo(DualfisheyeParameters params, MediaExtractor extractor, int track,
            Muxing muxing, long beginningTimeUs, long endTimeUs, OnProgressListener listener)
                    throws InterruptedException, MediaCodecNotFoundException, IOException,
                    MediaCodecException {
        MediaFormat inputFormat = extractor.getTrackFormat(track);
        String inputMime = inputFormat.getString(MediaFormat.KEY_MIME);
        int width = inputFormat.getInteger(MediaFormat.KEY_WIDTH);
        // Equirectangular output is twice as wide as high, so an input 1920 pixels wide gives 1920
        // x 960.
        int height = width / 2;
        int frameRate = inputFormat.containsKey(MediaFormat.KEY_FRAME_RATE)
                ? inputFormat.getInteger(MediaFormat.KEY_FRAME_RATE) : DEFAULT_FRAME_RATE;

        MediaFormat outputFormat = MediaFormat.createVideoFormat(OUTPUT_MIME, width, height);
        outputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // At 3840 x 1920 and 30 frames: 0.2 x 3840 x 1920 x 30 = 44,236,800, about 44 Mbps.
        outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, (int) (BITS_PER_PIXEL * width * height * frameRate));
        outputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        outputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);

        MediaCodec encoder = createCodec(OUTPUT_MIME, true);
        Surface encoderInput = null;
        Egl egl = null;
        Texture texture = null;
        SurfaceTexture surfaceTexture = null;
        Surface decoderOutput = null;
        MediaCodec decoder = null;
        MovieFrameDrawer drawer = null;
        try {
            encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // The input surface has to be made between configure and start.
            encoderInput = encoder.createInputSurface();
            encoder.start();
            // The EGL context is made current before the texture and the drawer are created, since
            // GL objects belong to the context current on the thread.
            egl = new Egl(encoderInput);

            texture = new Texture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE0);
            surfaceTexture = texture.newSurfaceTexture();
            FrameWaiter frameWaiter = new FrameWaiter();
            surfaceTexture.setOnFrameAvailableListener(frameWaiter);
            decoderOutput = new Surface(surfaceTexture);
            decoder = createCodec(inputMime, false);
            // The decoder renders its frames onto decoderOutput, which feeds the SurfaceTexture,
            // and so the external texture.
            decoder.configure(inputFormat, decoderOutput, null, 0);
            decoder.start();
            drawer = MovieFrameDrawer.createForContext(params, texture, width);

            // Decoding starts at the key frame at or before the range's start, since frames can
            // only be decoded from a key frame; the earlier frames are decoded but not rendered.
            extractor.seekTo(beginningTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            boolean decoderDone = false;
            boolean encoderDone = false;
            // Each pass queues at most one input sample, takes at most one decoded frame and moves
            // at most one encoded buffer; the loop ends only when the encoder's end of stream
            // comes out.
            while (!encoderDone) {
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
                if (!inputDone) {
                    inputDone = feed(extractor, decoder, endTimeUs);
                }
                if (!decoderDone) {
                    int index = decoder.dequeueOutputBuffer(info, CODEC_TIMEOUT_US);
                    if (index >= 0) {
                        long timeUs = info.presentationTimeUs;
                        // Empty buffers and frames outside the range are released without being
                        // rendered, e.g. the frames between the preceding key frame and
                        // beginningTimeUs.
                        boolean render = info.size > 0 && timeUs >= beginningTimeUs && timeUs <= endTimeUs;
                        decoder.releaseOutputBuffer(index, render);
                        if (render) {
                            // The frame must have reached the SurfaceTexture before updateTexImage
                            // latches it; otherwise the previous frame would be drawn again.
                            frameWaiter.await();
                            surfaceTexture.updateTexImage();
                            // The drawer gets the frame's time in the source movie, in
                            // milliseconds, not its time within the range.
                            drawer.draw(surfaceTexture, (int) (timeUs / 1000));
                            // Output times start at zero and are in nanoseconds, e.g.
                            // beginningTimeUs 5,000,000 and a frame at 5,033,333 us give
                            // 33,333,000 ns.
                            egl.swap((timeUs - beginningTimeUs) * 1000);
                            // The guard avoids dividing by zero for an empty range; with a range
                            // of 2 s to 6 s, a frame at 4 s reports 0.5.
                            if (listener != null && endTimeUs > beginningTimeUs) {
                                listener.onProgress((double) (timeUs - beginningTimeUs) / (endTimeUs - beginningTimeUs));
                            }
                        }
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            // With surface input, the encoder's end of stream is signalled by this
                            // call, not by a queued buffer.
                            encoder.signalEndOfInputStream();
                            decoderDone = true;
                        }
                    }
                }
                // Drained on every pass, also before the decoder is done, so the encoder's output
                // buffers keep being freed.
                encoderDone = drain(encoder, muxing, info);
            }
        } catch (OpenGLException e) {
            throw new MediaCodecException(e);
        } finally {
            // Released in the reverse order of creation; the decoder goes before its output
            // surface and the EGL context before the encoder's input surface.
            if (drawer != null) {
                drawer.release();
            }
            if (decoder != null) {
                decoder.release();
            }
            if (decoderOutput != null) {
                decoderOutput.release();
            }
            if (surfaceTexture != null) {
                surfaceTexture.release();
            }
            if (texture != null) {
                texture.release();
            }
            if (egl != null) {
                egl.release();
            }
            if (encoderInput != null) {
                encoderInput.release();
            }
            encoder.release();
        }
    }

    private static MediaCodec createCodec(String mime, boolean encoder) throws MediaCodecNotFoundException {
        try {
            // Both a failing creation and an unknown mime type are reported as a missing codec.
            return encoder ? MediaCodec.createEncoderByType(mime) : MediaCodec.createDecoderByType(mime);
        } catch (IOException | IllegalArgumentException e) {
            throw new MediaCodecNotFoundException(mime);
        }
    }

    /**
     * Queues the next sample into the decoder; after the part's end it queues the end of stream.
     * @return true once the end of stream is queued
     */
    private static boolean feed(MediaExtractor extractor, MediaCodec decoder, long endTimeUs) {
        // No free input buffer within the timeout is not an error; the next pass tries again.
        int index = decoder.dequeueInputBuffer(CODEC_TIMEOUT_US);
        if (index < 0) {
            return false;
        }
        int size = extractor.readSampleData(decoder.getInputBuffer(index), 0);
        long timeUs = extractor.getSampleTime();
        // Past the range's end, or at the end of the file, the buffer carries only the
        // end-of-stream flag and no sample.
        if (size < 0 || timeUs > endTimeUs) {
            decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            return true;
        }
        decoder.queueInputBuffer(index, 0, size, timeUs, 0);
        // The extractor moves on only after a sample has been queued, so a sample that found no
        // buffer is never skipped.
        extractor.advance();
        return false;
    }

    /**
     * Moves one encoded buffer, if any, to the muxer.
     * @return true once the encoder's end of stream has come out
     */
    private static boolean drain(MediaCodec encoder, Muxing muxing, MediaCodec.BufferInfo info) {
        int index = encoder.dequeueOutputBuffer(info, CODEC_TIMEOUT_US);
        // Comes once, before the first encoded buffer; the muxer can only start once the video
        // track's format is known.
        if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            muxing.videoTrack = muxing.muxer.addTrack(encoder.getOutputFormat());
            muxing.muxer.start();
            muxing.started = true;
        } else if (index >= 0) {
            // The codec's configuration is already in the output format.
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                muxing.muxer.writeSampleData(muxing.videoTrack, encoder.getOutputBuffer(index), info);
            }
            // Every dequeued buffer goes back to the encoder, written or not, or the encoder runs
            // out of output buffers.
            encoder.releaseOutputBuffer(index, false);
            return (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        }
        // Any other negative index, such as no output yet, leaves the loop running.
        return false;
    }

    private static void copyAudio(MediaExtractor extractor, int track, MediaMuxer muxer, int muxerTrack,
            long beginningTimeUs, long endTimeUs) throws InterruptedException {
        MediaFormat format = extractor.getTrackFormat(track);
        ByteBuffer buffer = ByteBuffer.allocate(format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)
                ? format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : DEFAULT_SAMPLE_SIZE);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Unlike the video, audio seeks to the closest sync sample; samples before beginningTimeUs
        // are skipped below.
        extractor.seekTo(beginningTimeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        while (true) {
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            int size = extractor.readSampleData(buffer, 0);
            long timeUs = extractor.getSampleTime();
            if (size < 0 || timeUs > endTimeUs) {
                return;
            }
            if (timeUs >= beginningTimeUs) {
                // Times are shifted to match the video, e.g. a sample at 5,021,000 us with
                // beginningTimeUs 5,000,000 is written at 21,000 us.
                info.set(0, size, timeUs - beginningTimeUs,
                        (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                                ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                muxer.writeSampleData(muxerTrack, buffer, info);
            }
            extractor.advance();
        }
    }

    /**
     * Copies the muxed file with the spherical video uuid box added to its video track. When the
     * movie box stands before the media data, the chunk offsets move by the size added.
     */
    private static void writeWithSphericalMetadata(File muxed, String outputPath, String stitchingSoftware)
            throws IOException {
        IsoFile isoFile = new IsoFile(muxed.getAbsolutePath());
        try {
            MovieBox moov = isoFile.getMovieBox();
            // The movie box's size is taken before the uuid boxes are added, to know how many
            // bytes they add.
            long moovSize = moov.getSize();
            for (TrackBox trak : moov.getBoxes(TrackBox.class)) {
                if ("vide".equals(trak.getMediaBox().getHandlerBox().getHandlerType())) {
                    UserBox uuid = new UserBox(SPHERICAL_UUID);
                    uuid.setData(sphericalXml(stitchingSoftware).getBytes("UTF-8"));
                    trak.addBox(uuid);
                }
            }
            long added = moov.getSize() - moovSize;
            MediaDataBox mdat = isoFile.getBoxes(MediaDataBox.class).get(0);
            // Only when the movie box comes before the first media data box does growing it push
            // the media data further into the file.
            if (isoFile.getBoxes().indexOf(moov) < isoFile.getBoxes().indexOf(mdat)) {
                for (ChunkOffsetBox offsets : moov.getBoxes(ChunkOffsetBox.class, true)) {
                    long[] chunkOffsets = offsets.getChunkOffsets();
                    for (int i = 0; i < chunkOffsets.length; i++) {
                        // Each chunk offset moves by the bytes added, e.g. a chunk at 40,000 with
                        // 600 bytes added moves to 40,600.
                        chunkOffsets[i] += added;
                    }
                    offsets.setChunkOffsets(chunkOffsets);
                }
            }
            FileOutputStream out = new FileOutputStream(outputPath);
            try {
                // Writes every box of the file, including the added uuid boxes, to the output.
                isoFile.getBox(out.getChannel());
            } finally {
                out.close();
            }
        } finally {
            isoFile.close();
        }
    }

    private static String sphericalXml(String stitchingSoftware) {
        // The stitching software's name is escaped for XML; '&' is replaced before '<', so the '&'
        // of each "&lt;" is not escaped again.
        return "<?xml version=\"1.0\"?>"
                + "<rdf:SphericalVideo xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\""
                + " xmlns:GSpherical=\"http://ns.google.com/videos/1.0/spherical/\">"
                + "<GSpherical:Spherical>true</GSpherical:Spherical>"
                + "<GSpherical:Stitched>true</GSpherical:Stitched>"
                + "<GSpherical:StitchingSoftware>" + stitchingSoftware.replace("&", "&amp;").replace("<", "&lt;")
                + "</GSpherical:StitchingSoftware>"
                + "<GSpherical:ProjectionType>equirectangular</GSpherical:ProjectionType>"
                + "</rdf:SphericalVideo>";
    }

    /**
     * Signals the frames that the decoder renders onto the SurfaceTexture. The SurfaceTexture is
     * made on a thread without a looper, so the signal comes on the main thread.
     */
    private static class FrameWaiter implements SurfaceTexture.OnFrameAvailableListener {
        private boolean available;

        @Override
        public synchronized void onFrameAvailable(SurfaceTexture surfaceTexture) {
            // The flag keeps a frame that arrives before await is called from being lost.
            available = true;
            notifyAll();
        }

        synchronized void await() throws InterruptedException, MediaCodecException {
            // One deadline for the whole wait, so spurious wakeups do not extend it past 3
            // seconds.
            long deadline = System.currentTimeMillis() + FRAME_TIMEOUT_MS;
            while (!available) {
                long rest = deadline - System.currentTimeMillis();
                if (rest <= 0) {
                    throw new MediaCodecException(new TimeoutException("No frame from the decoder."));
                }
                // Woken by notifyAll or spuriously; the loop checks the flag and the remaining
                // time again.
                wait(rest);
            }
            // Reset so the next await waits for the next frame.
            available = false;
        }
    }

    /**
     * An EGL context drawing into the encoder's input surface, current on this thread.
     */
    private static class Egl {
        private final EGLDisplay display;
        private final EGLContext context;
        private final EGLSurface surface;

        Egl(Surface window) throws MediaCodecException {
            display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            // eglInitialize writes the major and minor EGL version into the two entries of the
            // array.
            if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
                throw error("eglInitialize");
            }
            int[] configAttributes = {
                    EGL14.EGL_RED_SIZE, 8,
                    EGL14.EGL_GREEN_SIZE, 8,
                    EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL_RECORDABLE_ANDROID, 1,
                    EGL14.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            // Asks for one config with 8-bit red, green and blue, OpenGL ES 2 rendering and
            // recording to an encoder surface; no match fails.
            if (!EGL14.eglChooseConfig(display, configAttributes, 0, configs, 0, 1, count, 0) || count[0] == 0) {
                throw error("eglChooseConfig");
            }
            context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                    new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            surface = EGL14.eglCreateWindowSurface(display, configs[0], window, new int[] {EGL14.EGL_NONE}, 0);
            // A missing context or surface, or a failed eglMakeCurrent, undoes what was created
            // before the exception is thrown.
            if (context == EGL14.EGL_NO_CONTEXT || surface == EGL14.EGL_NO_SURFACE
                    || !EGL14.eglMakeCurrent(display, surface, surface, context)) {
                release();
                throw error("eglMakeCurrent");
            }
        }

        void swap(long presentationTimeNs) {
            // The time stamp set here is what the encoder gives the frame that this swap submits.
            EGLExt.eglPresentationTimeANDROID(display, surface, presentationTimeNs);
            EGL14.eglSwapBuffers(display, surface);
        }

        void release() {
            // Unbinds the context from the thread first, so the surface and context can be
            // destroyed.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (surface != null && surface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(display, surface);
            }
            if (context != null && context != EGL14.EGL_NO_CONTEXT) {
                EGL14.eglDestroyContext(display, context);
            }
            // Frees the thread's EGL state before the display is terminated.
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(display);
        }

        private static MediaCodecException error(String call) {
            return new MediaCodecException(new IllegalStateException(
                    call + " failed: 0x" + Integer.toHexString(EGL14.eglGetError())));
        }
    }
}
