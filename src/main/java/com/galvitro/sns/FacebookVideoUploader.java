/*
 * Uploads a video file to the current Facebook user's videos through the Graph API's chunked
 * upload, blocking the calling thread. uploadAndWait opens the file, then calls start to open an
 * upload session, transfer repeatedly to send the byte ranges the server asks for, and finish to
 * publish with the description, reporting progress between steps. The three phases share the
 * session id and the current start and end offsets held in fields, and every request goes through
 * executeAndWaitWithRetry. An error response or a false success flag becomes an UploadException.
 */
package com.galvitro.sns;

import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.galvitro.util.Logger;
import com.galvitro.util.OnProgressListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookVideoUploader {

    private static final Logger LOG = new Logger(FacebookVideoUploader.class.getSimpleName());
    private String description;
    private long fileSize;

    private FileInputStream videoInputStream;

    /**
     * Zero means no session yet; start requires zero and transfer and finish require nonzero, each
     * throwing IllegalStateException otherwise, which keeps the start, transfer, finish order.
     */
    private long uploadSessionId;
    /**
     * With startOffset, the byte range the server asks for next; the next chunk is endOffset minus
     * startOffset bytes long.
     */
    private long endOffset;
    private long startOffset;

    public static void uploadAndWait(final File video, final String description, final OnProgressListener onProgressListener) throws IOException, UploadException{
        FacebookVideoUploader request = new FacebookVideoUploader();
        request.description = description;
        request.fileSize = video.length();
        request.videoInputStream = new FileInputStream(video);
        try {
            request.start();
            // Reports a small nonzero fraction once the session opens, e.g. 1/1000000 for a
            // 1000000-byte file.
            onProgressListener.onProgress(1d / request.fileSize);
            // The server's new offsets after each chunk drive the loop, which stops once
            // startOffset reaches the file size.
            while(request.startOffset < request.fileSize){
                request.transfer();
                // Progress is the server's end offset over the file size, e.g. 500000 of 1000000
                // gives 0.5.
                onProgressListener.onProgress((double)request.endOffset / (double)request.fileSize);
            }
            request.finish();
            onProgressListener.onProgress(1d);
        } catch (JSONException e) {
            LOG.e(e.getMessage(), e);
            throw new UploadException(e);
        } finally {
            // Runs on every exit, including IOException, UploadException and the
            // IllegalStateException checks.
            request.videoInputStream.close();
        }
    }

    private FacebookVideoUploader() {
    }

    private void start() throws UploadException, JSONException {
        if(uploadSessionId != 0l){
            throw new IllegalStateException();
        }

        // The 1 is only an initial capacity; the bundle still holds both parameters.
        final Bundle parameters = new Bundle(1);
        parameters.putString("upload_phase", "start");
        parameters.putLong("file_size", fileSize);
        final GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(),
                "me/videos",
                parameters,
                HttpMethod.POST,
                null);

        GraphResponse response = executeAndWaitWithRetry(request);
        if (response.getError() != null) {
            // executeAndWaitWithRetry hands back the last failed response once its retries run
            // out, so its error is turned into an UploadException here.
            throw new UploadException(response.getError().getException());
        }
        final JSONObject responseBody = response.getJSONObject();
        uploadSessionId = responseBody.getLong("upload_session_id");
        long videoId = responseBody.getLong("video_id");
        startOffset = responseBody.getLong("start_offset");
        endOffset= responseBody.getLong("end_offset");

        LOG.d("Uploading video to Facebook. video_id: " + videoId);
    }

    private void transfer() throws IOException, UploadException, JSONException {
        if(uploadSessionId == 0l){
            throw new IllegalStateException();
        }

        final Bundle parameters = new Bundle();
        parameters.putString("upload_phase", "transfer");
        parameters.putLong("upload_session_id", uploadSessionId);
        parameters.putLong("start_offset", startOffset);
        parameters.putByteArray("video_file_chunk", readRange());
        final GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(),
                "me/videos",
                parameters,
                HttpMethod.POST,
                null);

        GraphResponse response = executeAndWaitWithRetry(request);
        if (response.getError() != null) {
            throw new UploadException(response.getError().getException());
        }
        final JSONObject responseBody = response.getJSONObject();
        startOffset = responseBody.getLong("start_offset");
        endOffset= responseBody.getLong("end_offset");
    }

    private void finish() throws UploadException, JSONException {
        if(uploadSessionId == 0l){
            throw new IllegalStateException();
        }

        final Bundle parameters = new Bundle();
        parameters.putString("upload_phase", "finish");
        parameters.putString("description", description);
        parameters.putLong("upload_session_id", uploadSessionId);
        final GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(),
                "me/videos",
                parameters,
                HttpMethod.POST,
                null);

        GraphResponse response = executeAndWaitWithRetry(request);
        if (response.getError() != null) {
            throw new UploadException(response.getError().getException());
        }
        final JSONObject responseBody = response.getJSONObject();
        // A response without the success field throws JSONException, which uploadAndWait wraps in
        // UploadException.
        final boolean result = responseBody.getBoolean("success");
        if(!result){
            throw new UploadException();
        }
    }

    private byte[] readRange() throws IOException {
        // Reads from the stream's current position, not from startOffset, so chunks match the file
        // only while each range starts where the previous one ended; a range must also fit in an
        // int.
        final byte[] b = new byte[(int)(endOffset - startOffset)];
        videoInputStream.read(b);
        return b;
    }

    private GraphResponse executeAndWaitWithRetry(final GraphRequest request) {
        // Allows five retries, so at most six attempts: count runs from 0 to 5 and a failure at
        // count 5 leaves through the break.
        final int MAX_RETRY = 5;
        GraphResponse response;
        int count = 0;
        LOG.i("request = " + request.toString());
        while (true) {
            response = request.executeAndWait();
            if (response.getError() == null) {
                if (count > 0) {
                    LOG.i("Request succeeded.");
                }
                LOG.i("response = " + response.toString());
                return response;
            }

            final Bundle reqParams = request.getParameters();
            // Only transfer requests carry a chunk, so start and finish log it as null.
            final byte[] chunk = reqParams.getByteArray("video_file_chunk");
            LOG.i("Request failed. " +
                    "phase: " + reqParams.getString("upload_phase") + ", " +
                    "file_size: " + reqParams.getLong("file_size") + ", " +
                    "start_offset: " + reqParams.getLong("start_offset") + ", " +
                    "chunk length: " + (chunk != null ? chunk.length : "null") + ", " +
                    response.getError().getException().getMessage());

            if (count >= MAX_RETRY) {
                break;
            }
            try {
                // Waits three seconds between attempts.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                // An interrupt is logged, the interrupt status is restored and the failed response is returned.
                LOG.w("Interrupted.", e);
                Thread.currentThread().interrupt();
                return response;
            }
            count++;
            LOG.i("Request retrying... (" + count + ")");
        }
        // Reached only through the break, returning the last failed response.
        return response;
    }

    public static class UploadException extends Exception {
        public UploadException(Throwable throwable) {
            super(throwable);
        }

        public UploadException() {
        }
    }
}
