/*
 * Sends HTTP requests to the camera and returns the reply in one of several forms: raw bytes, an
 * object decoded from JSON, chunks fed to a listener, or an open live-preview connection; it also
 * uploads firmware as a multipart POST. Each request path runs initHttpUrlConnection, which picks
 * the network and sets timeouts, then connect, which adds headers and Digest authorization,
 * connects under a lock and wraps the status and stream in a Response, and then one of the request
 * overloads, which reads the body and turns any non-200 status into a ThetaException. All state is
 * static, so every instance shares it: host, timeout, credentials, the last challenge, the nonce
 * counter and the ids of active transfers. A 401 reply only stores the challenge and throws, so
 * the Authorization header appears on the following request, and only once credentials have been
 * set with setAuthInfo.
 */
package com.galvitro.lib.http;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.galvitro.R;
import com.galvitro.lib.ThetaException;
import com.galvitro.lib.ThetaIOException;
import com.galvitro.lib.ble.BleConnector;
import com.galvitro.lib.ble.entity.BleConnectStatus;
import com.galvitro.lib.eventlistener.DataReceivingListener;
import com.galvitro.lib.eventlistener.FirmProgressListener;
import com.galvitro.lib.http.entity.Authorization;
import com.galvitro.lib.http.entity.RequestBody;
import com.galvitro.lib.http.entity.WWWAuthenticate;
import com.galvitro.lib.http.json.DateTimeZoneAdapter;
import com.galvitro.lib.http.reference.FirmWareCancel;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * Http communication with THETA.
 */
public class ThetaConnector {
    /**
     * Tag for the IOException log in connect; the other logs are tagged with the class and method
     * name taken from a stack trace.
     */
    private static final String TAG = "ThetaConnector";
    /**
     * Static, so the most recently constructed instance decides it for all of them; in this class
     * it is read only by the request log in connect, while URLs are built from the camera_host
     * resource.
     */
    private static String hostAddress;
    /**
     * One shared Gson decodes responses and encodes request bodies; the registered adapter governs
     * how Date fields are converted both ways.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Date.class, new DateTimeZoneAdapter()).create();

    /**
     * Ids of downloads currently streaming in request(Response, DataReceivingListener, String);
     * cancelTransfer removes an id and the read loop stops at its next chunk once the id is
     * missing. Synchronized so the canceller and the reading thread can touch it at the same time.
     */
    private static final Set<String> TRANSFER_IN_PROGRESS =
            Collections.synchronizedSet(new HashSet<String>());

    /**
     * Keys of the error body, read as {"error":{"code":...}}; the code string becomes the code of
     * the thrown ThetaException.
     */
    private static final String CODE = "code";
    private static final String ERROR = "error";

    /**
     * Host stored by the no-argument constructor.
     */
    public static final String AP_MODE_HOST = "192.168.1.1";
    public static final String HTTP_PROTOCOL = "http://";
    public static final String HTTP_METHOD_GET = "GET";
    public static final String HTTP_METHOD_POST = "POST";
    /**
     * Header from which a 401 reply's Digest challenge is parsed.
     */
    private static final String HTTP_HEADER_WWW_AUTHENTICATE = "WWW-Authenticate";
    private static final String HTTP_HEADER_CONTENT_TYPE = "Content-Type";
    /**
     * Parsed with Long.parseLong in every response path, so each reply is expected to carry this
     * header.
     */
    private static final String HTTP_HEADER_CONTENT_LENGTH = "Content-Length";
    private static final String CHARSET_UTF8 = "UTF-8";
    private static final String APPLICATION_JSON = "application/json";
    /**
     * Lowercase values that isGalaxyDevice searches for inside the device's lowercased brand and
     * manufacturer.
     */
    private static final String MANUFACTURER_SAMSUNG = "samsung";
    private static final String BRAND_SAMSUNG = "samsung";

    /**
     * Default timeout value(millisecond).
     */
    public static final int DEFAULT_TIMEOUT = 10000; // 10[sec]

    /**
     * Timeout value(millisecond).
     */
    public static int timeout = DEFAULT_TIMEOUT;

    /**
     * Synchronization Object.
     */
    private static Object lock = new Object();

    /**
     * Digest nonce count, pre-incremented before each Authorization header is built, so the first
     * header after a reset uses 1; connect resets it to 0 after any reply other than 401.
     */
    private static int authenticate_count = 0;
    /**
     * Last challenge, set from a 401 in connect or by the three-argument setAuthInfo; an
     * Authorization header is added only when it and both credentials are non-null.
     */
    private static WWWAuthenticate wwwAuthenticate = null;
    private static String digestUsername = null;
    private static String digestPassword = null;

    /**
     * Writes the shared static host, which changes it for every instance.
     */
    public ThetaConnector() {
        hostAddress = AP_MODE_HOST;
    }

    public ThetaConnector(String host) {
        hostAddress = host;
    }

    /**
     * Set Authentication Info
     * @param username Username
     * @param password Password
     */
    public static void setAuthInfo(String username, String password) {
        // Only stores the credentials; no Authorization is sent until a challenge is also known,
        // either from a 401 or from the three-argument overload.
        digestUsername = username;
        digestPassword = password;
    }

    /**
     * Also parses a challenge header obtained elsewhere, so the very next request is authenticated
     * without first being refused with 401.
     */
    public static void setAuthInfo(String username, String password, String wwwAuthenticateHeader) {
        digestUsername = username;
        digestPassword = password;
        wwwAuthenticate = new WWWAuthenticate(wwwAuthenticateHeader);
    }

    public void httpRequest(Context context, String httpMethod, String path, RequestBody params,
            DataReceivingListener dataReceivingListener, String id)
            throws ThetaIOException, ThetaException {
        // Checked before connecting, so no request is sent when nothing would receive the data.
        if (dataReceivingListener == null) {
            throw new ThetaIOException("listener is null.");
        }

        // connect has already thrown on 401 and on I/O failure, so the Response here holds a
        // status and an open stream.
        Response connect = connect(context, httpMethod, path, params);
        request(connect, dataReceivingListener, id);
    }

    /**
     * Streams the body to the listener in chunks of at most 1024 bytes: onStart with the
     * Content-Length, onDataReceive per chunk, then exactly one of onComplete, onCancelled or
     * onException. A 2500 byte body arrives as chunks of 1024, 1024 and 452 bytes.
     */
    private void request(Response response, DataReceivingListener dataReceivingListener, String id)
            throws ThetaIOException, ThetaException {
        DataInputStream dataInputStream = null;
        long connectLength = 0;
        long getLength = 0;
        try {
            try {
                // Error check
                int responseCode = response.getResponseCode();
                // A JSON error body is decoded for its error code; any other non-200 body is left
                // unread and only the status is reported.
                if (HttpURLConnection.HTTP_OK != responseCode) {
                    String contentType = response.getContentType();

                    if (contentType != null && contentType.startsWith(APPLICATION_JSON)) {
                        String responseLine = new String(response.getBody());
                        JsonObject jo = GSON.fromJson(responseLine, JsonObject.class);
                        String errorCode = jo.get(ERROR).getAsJsonObject().get(CODE).getAsString();
                        throw new ThetaException(errorCode, responseLine);
                    } else {
                        // Held so the finally block closes the error stream.
                        dataInputStream = response.getDataInputStream();
                        throw new ThetaException("Response code:"
                                + String.valueOf(responseCode));
                    }
                }

                dataInputStream = response.getDataInputStream();
                connectLength = response.getContentLength();
                // Added only after the status check, so a cancel takes effect between here and the
                // finally block; an earlier removal is undone by this add.
                TRANSFER_IN_PROGRESS.add(id);

                dataReceivingListener.onStart(connectLength);

                byte[] buffer = new byte[1024];
                int readLength;
                while ((readLength = dataInputStream.read(buffer)) != -1) {
                    // Checked after each read, so the chunk just read is dropped and the listener
                    // gets onCancelled instead of onComplete.
                    if (!TRANSFER_IN_PROGRESS.contains(id)) {
                        dataReceivingListener.onCancelled();
                        return;
                    }

                    // Copied because the next read reuses buffer.
                    dataReceivingListener.onDataReceive(Arrays.copyOfRange(buffer, 0, readLength));
                    getLength += readLength;
                }
                dataReceivingListener.onComplete();
            } catch (IOException e) {
                // An I/O error after exactly Content-Length bytes counts as success: with 5000
                // expected and 5000 received the listener gets onComplete; with 3000 received it
                // gets onException and a ThetaIOException is thrown.
                if (connectLength != getLength) {
                    dataReceivingListener.onException(e);
                    throw new ThetaIOException("data read error");
                }
                dataReceivingListener.onComplete();
            }
        } finally {
            // Removed on every exit, so a later cancelTransfer for this id has no effect.
            TRANSFER_IN_PROGRESS.remove(id);

            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                } catch (IOException e) {
                    Log.d("Image Transfer", "close error", e);
                }
            }
        }
    }

    /**
     * Holds the status, type, length and stream captured when the connection was set up, so the
     * request overloads can check the status and read the body afterwards.
     */
    private static class Response {

        private int responseCode;
        private String contentType;
        private long contentLength;
        private DataInputStream dataInputStream;

        Response(int responseCode, String contentType, long contentLength,
                DataInputStream dataInputStream) {

            this.responseCode = responseCode;
            this.contentType = contentType;
            this.contentLength = contentLength;
            this.dataInputStream = dataInputStream;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public String getContentType() {
            return contentType;
        }

        public long getContentLength() {
            return contentLength;
        }

        public DataInputStream getDataInputStream() {
            return dataInputStream;
        }

        /**
         * Reads up to Content-Length bytes, stopping early if the stream ends, then closes the
         * stream and drops the reference, so a body can be read only once.
         */
        public byte[] getBody() throws ThetaIOException {
            long length = getContentLength();
            ByteArrayOutputStream body = new ByteArrayOutputStream();

            try {
                // A negative length, or one too large for a byte array, is rejected before
                // anything is read.
                if (length < 0 || length > Integer.MAX_VALUE) {
                    throw new ThetaIOException("invalid content length: " + length);
                }

                byte[] buffer = new byte[8192];
                long remaining = length;
                while (remaining > 0) {
                    // Asks for no more than what remains: a 20000 byte body is read as 8192, 8192
                    // and 3616 bytes, and nothing past the body is consumed.
                    int read = dataInputStream.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                    // A stream that ends early stops the loop, and whatever has arrived is
                    // returned rather than treated as a failure.
                    if (read <= 0) {
                        break;
                    }
                    body.write(buffer, 0, read);
                    remaining -= read;
                }

            } catch (IOException e) {
                throw new ThetaIOException("failed getting body", e);
            } finally {
                if (dataInputStream != null) {
                    try {
                        dataInputStream.close();
                    } catch (IOException e) {
                        // Nothing
                    }
                }
                dataInputStream = null;
            }

            return body.toByteArray();
        }
    }

    /**
     * Get/Set/Command API (synchronous).
     * <p/>
     * Executes the HTTP request and supply the reception result.<br>
     * If Response Code is "200", return null or the response data converted from JSON. <br>
     * If Response Code is other than the "200", throws
     * {@link ThetaException}.<br>
     */
    public <T> T httpRequest(Context context, String httpMethod, String path, RequestBody params, Class<T> classOfT)
            throws ThetaException, ThetaIOException {

        // request(Response) performs the status check, so this returns only for a 200 reply.
        Response connect = connect(context, httpMethod, path, params);
        return request(connect, classOfT);
    }

    /**
     * Decodes the body as UTF-8; passing null or Void.class discards it, for calls that need only
     * the status check.
     */
    private <T> T request(Response response, Class<T> classOfT) throws ThetaException,
            ThetaIOException {
        try {
            String responseLine = new String(request(response), CHARSET_UTF8);

            if (classOfT != null && classOfT != Void.class) {
                return GSON.fromJson(responseLine, classOfT);
            }

            return null;
        } catch (UnsupportedEncodingException e) {
            throw new ThetaIOException(e.getMessage(), e);
        }
    }

    /**
     * JPEG image download/ Download of VideoData/ ImageData/ ThumbData. <br>
     *
     * @param context Connectivity Manager get context
     * @param httpMethod GET or POST
     * @param path URL path.
     * @param params Request parameters of JavaBeans.
     * @return Response data
     * @throws ThetaIOException Invalid URL or failed connecting to THETA or
     * Cannot connect to Camera or failed sending the request.
     * @throws ThetaException Response code is other than "200".
     */
    public byte[] httpRequest(Context context, String httpMethod, String path, RequestBody params)
            throws ThetaIOException, ThetaException {

        // Returns the whole body in memory, so it suits replies whose size fits comfortably in a
        // byte array.
        Response connect = connect(context, httpMethod, path, params);

        return request(connect);
    }


    /**
     * Reads the whole body before checking the status so that an error reply can be logged and
     * decoded; the raw bytes are returned only for 200.
     */
    private byte[] request(Response response) throws ThetaIOException, ThetaException {

        int responseCode = response.getResponseCode();
        byte[] bs = response.getBody();
        // Frame 0 is this method itself, so the log tag reads
        // "com.galvitro.lib.http.ThetaConnector#request".
        StackTraceElement element = new Throwable().getStackTrace()[0];
        String commentLine = element.getClassName() + "#"
                + element.getMethodName();

        try {
            String responseLine = new String(bs, CHARSET_UTF8);
            Log.d(commentLine, responseLine);
            Log.d(commentLine, "$$$$$$$$$$$$$$$$$$$$");


            // A JSON error yields a ThetaException carrying the camera's code; otherwise the
            // message holds the status and Content-Type, such as "500 Invalid
            // Content-Type:text/html".
            if (HttpURLConnection.HTTP_OK != responseCode) {
                String contentType = response.getContentType();

                if (contentType != null && contentType.startsWith(APPLICATION_JSON)) {
                    JsonObject jo = GSON.fromJson(responseLine, JsonObject.class);
                    String errorCode = jo.get(ERROR).getAsJsonObject().get(CODE).getAsString();
                    throw new ThetaException(errorCode, responseLine);
                } else {
                    throw new ThetaException(responseCode + " Invalid Content-Type:" + contentType);
                }
            }

        } catch (UnsupportedEncodingException e) {
            throw new ThetaIOException(e.getMessage(), e);
        }

        return bs;
    }


    /**
     * Uploads one file as the single "firmware" part of a multipart/form-data POST to firmwareUrl,
     * reporting bytes sent to progressListener. Returns the reply text on 200, returns null when
     * firmWareCancel is set during the copy, and throws ThetaException with the camera's error
     * code for any other status.
     */
    public String request(Context context, String firmwareUrl, File updateDir, String fileFullName, FirmProgressListener progressListener, String ipAddress, FirmWareCancel firmWareCancel) throws ThetaIOException, ThetaException {

        // A random UUID makes it unlikely that the boundary occurs inside the file bytes.
        String boundary = UUID.randomUUID().toString();
        String responseLine = null;
        DataOutputStream dos = null;
        FileInputStream fileInputStream = null;
        try {
            try {
                HttpURLConnection conn = initHttpUrlConnection(context, firmwareUrl);
                // The Digest uri here is the whole firmwareUrl, whereas connect and
                // initHttpLivePreviewConnection pass only the path.
                if (wwwAuthenticate != null && digestUsername != null && digestPassword != null) {
                    conn.setRequestProperty("Authorization",
                            new Authorization(wwwAuthenticate, HTTP_METHOD_POST, firmwareUrl,
                                    digestUsername, digestPassword, ++authenticate_count).getResponse());
                }
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod(HTTP_METHOD_POST);
                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" +
                        boundary + "; charaset=UTF-8");

                // Zero requests HttpURLConnection's default chunk size, so the file is streamed
                // instead of buffered whole to compute a Content-Length.
                conn.setChunkedStreamingMode(0);
                dos = new DataOutputStream(conn.getOutputStream());
                dos.writeBytes("--" + boundary + "\r\n");
                dos.writeBytes("Content-Disposition: form-data; name=\"firmware\"; filename=\"" + fileFullName + "\"" + "\r\n");
                dos.writeBytes("Content-Type: application/octet-stream\r\n");
                dos.writeBytes("Content-Transfer-Encoding: binary\r\n");
                dos.writeBytes("\r\n");
                int bufferSize;
                byte[] buffer;
                int maxBufferSize = 3 * 1024;
                File updateFile = new File(updateDir, fileFullName);
                // Total byte count passed to onStart; onProgress later reports running totals
                // against it.
                int fileTotalLength = (int) updateFile.length();
                progressListener.onStart(fileTotalLength);
                fileInputStream = new FileInputStream(updateFile);
                buffer = new byte[maxBufferSize];
                int readLength = 0;
                // Copies 3072 bytes at a time; a 7000 byte file reports progress of 3072, 6144 and
                // then 7000.
                while ((bufferSize = fileInputStream.read(buffer, 0, maxBufferSize)) > 0) {
                    if (firmWareCancel.isCancelFlg()) {
                        // Returns before the closing boundary is written and before any reply is
                        // read; the finally block still closes both streams.
                        return null;
                    }
                    dos.write(buffer, 0, bufferSize);
                    readLength += bufferSize;
                    progressListener.onProgress(readLength);
                }
                // Ends the part with CRLF, then writes the final boundary with trailing dashes,
                // which closes the multipart body.
                dos.writeBytes("\r\n");
                dos.writeBytes("--" + boundary + "--" + "\r\n");


                // Calling getResponseCode finishes sending the chunked body and waits for the
                // reply.
                int responseCode = conn.getResponseCode();

                if (HttpURLConnection.HTTP_OK == responseCode) {
                    // A 200 body is read in full by getBody and returned as UTF-8 text.
                    DataInputStream dataInputStream = new DataInputStream(conn.getInputStream());

                    String contentType = conn.getContentType();
                    long contentLength = Long.parseLong(conn.getHeaderField(HTTP_HEADER_CONTENT_LENGTH));
                    Response response = new Response(responseCode, contentType, contentLength, dataInputStream);
                    return new String(response.getBody(), CHARSET_UTF8);
                } else {
                    DataInputStream dataInputStream = new DataInputStream(conn.getErrorStream());
                    String contentType = conn.getContentType();
                    long contentLength = Long.parseLong(conn.getHeaderField(HTTP_HEADER_CONTENT_LENGTH));
                    Response response = new Response(responseCode, contentType, contentLength, dataInputStream);
                    responseLine = new String(response.getBody(), CHARSET_UTF8);
                    JsonObject jo = GSON.fromJson(responseLine, JsonObject.class);
                    String errorCode = jo.get(ERROR).getAsJsonObject().get(CODE).getAsString();
                    throw new ThetaException(errorCode, responseLine);
                }
            } catch (IOException e) {
                throw new ThetaIOException(e.getMessage(), e);
            }
        } finally {
            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException e) {
                }
            }
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Cancels HTTP transfer. <br>
     *
     * @param id ID of the transfer to cancel.
     */
    public void cancelTransfer(String id) {
        // Only removes the id; the thread reading that transfer notices at its next chunk and
        // reports onCancelled.
        TRANSFER_IN_PROGRESS.remove(id);
    }

    /**
     * Builds, authenticates and sends one request, then wraps the status, Content-Type,
     * Content-Length and the matching stream in a Response; the body is left for the calling
     * request overload to read. Throws ThetaException on 401 and ThetaIOException on protocol or
     * I/O failure.
     */
    private Response connect(Context context, String httpMethod, String path, RequestBody params) throws ThetaIOException, ThetaException {
        HttpURLConnection conn = initHttpUrlConnection(context, path);

        try {
            conn.setRequestProperty(HTTP_HEADER_CONTENT_TYPE, "application/json;charset=utf-8");
            conn.setRequestMethod(httpMethod);
            // A request that sends a body must say so before connecting (the JDK's connection
            // refuses to write otherwise).
            conn.setDoOutput(params != null);

            // The nonce count increments for every signed request, and the Digest uri is the path
            // alone.
            if (wwwAuthenticate != null && digestUsername != null && digestPassword != null) {
                conn.setRequestProperty("Authorization",
                        new Authorization(wwwAuthenticate, httpMethod, path, digestUsername,
                                digestPassword, ++authenticate_count).getResponse());
            }
        } catch (ProtocolException e) {
            throw new ThetaIOException("Protocol was not carried out.", e);
        }

        Response result = null;

        DataInputStream dataInputStream = null;
        StackTraceElement element = new Throwable().getStackTrace()[0];
        String commentLine = element.getClassName() + "#"
                + element.getMethodName();
        Log.d(commentLine, "######Request######");
        Log.d(commentLine, httpMethod + ": " + hostAddress + path);

        Log.d(commentLine, "###################");

        try {
            // Connecting and writing the body hold the shared static lock, so across all instances
            // only one request is being sent at a time; waiting for the reply happens outside it.
            synchronized (lock) {
                conn.connect();

                // Send body
                if (params != null) {
                    // The same Gson that decodes replies encodes the body, so Date fields use the
                    // registered adapter in both directions.
                    String body = GSON.toJson(params);
                    Log.d(commentLine, body);

                    BufferedWriter bw = null;
                    try {
                        bw = new BufferedWriter(new OutputStreamWriter(
                                conn.getOutputStream(), CHARSET_UTF8));

                        bw.write(body);
                        bw.flush();

                    } catch (IOException e) {
                        throw new ThetaIOException(e.getMessage(), e);
                    } finally {
                        if (bw != null) {
                            // Closing the writer also closes the connection's output stream, which
                            // ends the request body.
                            bw.close();
                        }
                    }
                }
            }

            Log.d(commentLine, "$$$$$$Response$$$$$$");

            int responseCode = conn.getResponseCode();
            Log.d(commentLine, String.valueOf(responseCode));

            String contentType = conn.getContentType();
            long contentLength = Long.parseLong(conn.getHeaderField(HTTP_HEADER_CONTENT_LENGTH));
            Log.d(commentLine, "contentLength = " + contentLength);
            // A 200 reply is read from the input stream and resets the nonce count.
            if(HttpURLConnection.HTTP_OK == responseCode) {
              dataInputStream = new DataInputStream(conn.getInputStream());
              authenticate_count = 0;
            } else if(HttpURLConnection.HTTP_UNAUTHORIZED == responseCode) {
              String wwwAuthenticateHeader = conn.getHeaderField(HTTP_HEADER_WWW_AUTHENTICATE);
              wwwAuthenticate = new WWWAuthenticate(wwwAuthenticateHeader);
              conn.disconnect();
              throw new ThetaException(1020, "authenticate error", wwwAuthenticateHeader);
            } else {
              // For other statuses the body is on the error stream, and the request overloads turn
              // it into a ThetaException.
              dataInputStream = new DataInputStream(conn.getErrorStream());
              authenticate_count = 0;
            }

            result = new Response(responseCode, contentType, contentLength, dataInputStream);

            return result;
        } catch (IOException e) {
            Log.d(TAG, "IOException", e);
            // Releases whatever was opened before the failure, then reports it as a
            // ThetaIOException.
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                } catch (IOException e1) {
                    // nop
                }
            }

            if (conn != null) {
                conn.disconnect();
            }
            throw new ThetaIOException(e.getMessage(), e);
        }
    }

    /**
     * Opens a JSON POST and returns it still open, so the caller reads the continuous preview
     * stream itself; only a non-200 reply is read here, and it is turned into a ThetaException.
     */
    public HttpURLConnection initHttpLivePreviewConnection(Context context, String path, RequestBody params) throws ThetaException, ThetaIOException {
        HttpURLConnection conn = initHttpUrlConnection(context, path);

        try {
            conn.setRequestProperty(HTTP_HEADER_CONTENT_TYPE, "application/json;charset=utf-8");
            conn.setRequestMethod(HTTP_METHOD_POST);
            conn.setDoOutput(true);

            if (wwwAuthenticate != null && digestUsername != null && digestPassword != null) {
                conn.setRequestProperty("Authorization",
                        new Authorization(wwwAuthenticate, HTTP_METHOD_POST, path, digestUsername,
                                digestPassword, ++authenticate_count).getResponse());
            }
        } catch (ProtocolException e) {
            throw new ThetaIOException("Protocol was not carried out.", e);
        }

        // Encoded once so that the Content-Length and the bytes sent come from the same string.
        StringBuilder sb = new StringBuilder();
        Gson gson = new Gson();
        sb.append(gson.toJson(params));
        try {
            // Length of the JSON in UTF-8 bytes, for example 2 for "{}".
            conn.setRequestProperty(HTTP_HEADER_CONTENT_LENGTH, String.valueOf(sb.toString().getBytes(CHARSET_UTF8).length));
        } catch (UnsupportedEncodingException e) {
            throw new ThetaIOException("", e);
        }

        StackTraceElement element = new Throwable().getStackTrace()[0];
        String commentLine = element.getClassName() + "#" + element.getMethodName();
        Log.d(commentLine, "######Request######");
        Log.d(commentLine, GSON.toJson(params));

        try {

            // getOutputStream already opens the connection, so the body is sent before the lock is
            // taken, and connect below finds it open and does nothing.
            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            dos.writeBytes(sb.toString());

            synchronized (lock) {
                conn.connect();

                // getResponseCode waits for the reply while the lock is held, so other requests
                // wait until the preview's headers arrive.
                if (HttpURLConnection.HTTP_OK != conn.getResponseCode()) {
                    DataInputStream dataInputStream = new DataInputStream(conn.getErrorStream());
                    int responseCode = conn.getResponseCode();
                    Log.d(commentLine, String.valueOf(responseCode));

                    String contentType = conn.getContentType();
                    long contentLength = Long.parseLong(conn.getHeaderField(HTTP_HEADER_CONTENT_LENGTH));

                    Response response = new Response(responseCode, contentType, contentLength, dataInputStream);

                    String responseLine = new String(response.getBody(), CHARSET_UTF8);

                    JsonObject jo = GSON.fromJson(responseLine, JsonObject.class);
                    String errorCode = jo.get(ERROR).getAsJsonObject().get(CODE).getAsString();
                    throw new ThetaException(errorCode, responseLine);
                }
            }
        } catch (IOException e) {
            throw new ThetaIOException("Failed open connection.", e);
        }
        return conn;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private HttpURLConnection initHttpUrlConnection(Context context, String path) throws ThetaIOException {
        try {
            HttpURLConnection conn = null;
            if(context != null) {
                // The camera_host setting names where the camera answers (host[:port]). Every URL
                // for the camera is formed with it; hostAddress stays the camera's own address.
                String url = HTTP_PROTOCOL + context.getString(R.string.camera_host) + path;
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                if (WifiManager.WIFI_STATE_ENABLED != wifiManager.getWifiState()) {
                    throw new ThetaIOException("Not connected to RICOH THETA.");
                }

                WifiInfo info = wifiManager.getConnectionInfo();
                String ssid = info.getSSID();
                // These SSID values are treated as having no Wi-Fi association.
                if(ssid == null || ssid.equals("0x") || ssid.equals("")) {
                    throw new ThetaIOException("Not connected to RICOH THETA.");
                }
                // Removes the quotes that surround the SSID, so "\"ABC\"" becomes ABC.
                ssid = ssid.replace("\"", "");
                if (ssid == null || ssid.isEmpty()) {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(timeout);
                    conn.setReadTimeout(timeout);

                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || isGalaxyDevice()) {
                    conn = (HttpURLConnection)new URL(url).openConnection();
                    conn.setConnectTimeout(timeout);
                    conn.setReadTimeout(timeout);
                } else {
                    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    // Binding to the first network with Wi-Fi transport sends traffic over Wi-Fi
                    // even when the system's default route is another network, such as mobile
                    // data.
                    for (Network network : cm.getAllNetworks()) {
                        NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(network);
                        if (networkCapabilities != null
                                && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                            conn = (HttpURLConnection) network.openConnection(new URL(url));
                            conn.setConnectTimeout(timeout);
                            conn.setReadTimeout(timeout);
                            break;
                        }
                    }
                    // No Wi-Fi network found: fall back to the default network
                    if (conn == null) {
                        conn = (HttpURLConnection) new URL(url).openConnection();
                        conn.setConnectTimeout(timeout);
                        conn.setReadTimeout(timeout);
                    }
                }
            } else {
                //BLEがScan中にあるかの判定
                if (BleConnector.getBleConnectStatus() == BleConnectStatus.SCANNING) {
                    // Disconnects BLE while it is scanning before reporting that there is no
                    // connection.
                    BleConnector.disconnect();
                }
                throw new ThetaIOException("Not connected to RICOH THETA.");
            }
            return conn;
        } catch (IOException e) {
            throw new ThetaIOException(e.getMessage(), e);
        }
    }

    /**
     * Lowercasing with a fixed English locale makes the match ignore letter case and the device's
     * language setting; either the brand or the manufacturer matching is enough.
     */
    private boolean isGalaxyDevice() {
        return (Build.BRAND != null && Build.BRAND.toLowerCase(Locale.ENGLISH).contains(BRAND_SAMSUNG))
        || (Build.MANUFACTURER != null && Build.MANUFACTURER.toLowerCase(Locale.ENGLISH).contains(MANUFACTURER_SAMSUNG));
    }
}
