package com.galvitro.standin.facebook;

import com.galvitro.standin.StandInHttp;
import com.galvitro.standin.StandInTls;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.crypto.Mac;
import javax.net.ssl.HttpsURLConnection;
import javax.crypto.spec.SecretKeySpec;

/**
 * A stand-in for Facebook, the sign-in and sharing service that the app reaches through the served
 * Facebook SDK 4.42 (login in LoginActivity, entity/Facebook.postPhoto, sns/FacebookVideoUploader)
 * and that the maker web stand-in asks who a Facebook access token belongs to. HTTPS on 127.0.0.1,
 * port 18082 by default, with the stand-ins' certificate ({@link com.galvitro.standin.StandInTls}).
 * The app points the SDK at it with FacebookSdk.setFacebookDomain(R.string.facebook_domain): that
 * domain is "@127.0.0.1:18082", so the SDK's "https://graph.%s", "https://graph-video.%s" and
 * "m.%s" become URLs whose host is 127.0.0.1 and port 18082 (the "graph." part stands as the URL's
 * user information, which HTTP connections do not send).
 * <p>
 * It holds one user. Paths may start with a Graph API version ("/v3.3/me"):
 * <ul>
 * <li>GET /dialog/oauth?client_id=APP_ID&redirect_uri=...&state=...: the user logs in at once;
 * a 302 to redirect_uri with #access_token, expires_in, signed_request (its user_id), state,
 * granted_scopes and denied_scopes, as the SDK's web login reads them;</li>
 * <li>GET /me?fields=...: the user (id, name, first_name, middle_name, last_name, link);</li>
 * <li>POST /me/photos (multipart: picture, caption, allow_spherical_photo): the photo is kept
 * ({@link #photos()}); answer {"id", "post_id"};</li>
 * <li>POST /me/videos, chunked upload: upload_phase=start (file_size) gives upload_session_id,
 * video_id and the first chunk's start_offset/end_offset (1 MiB chunks); upload_phase=transfer
 * (upload_session_id, start_offset, video_file_chunk) appends the chunk and gives the next range
 * (start_offset = end_offset = file_size when all is in); upload_phase=finish (upload_session_id,
 * description) gives {"success": true} once every byte came, and the video is kept
 * ({@link #videos()}).</li>
 * </ul>
 * Every Graph call needs an access_token this stand-in gave out (else error 190, OAuthException);
 * a chunk at a wrong offset is error 6001; anything else is error 100 (GraphMethodException).
 */
public class FacebookStandIn {

    /** The port R.string.facebook_domain names. */
    public static final int DEFAULT_PORT = 18082;

    /** The one user this stand-in holds. */
    public static final String USER_ID = "100000000000002";
    public static final String FIRST_NAME = "Stand-in";
    public static final String LAST_NAME = "User";

    private static final int CHUNK_BYTES = 1024 * 1024;
    private static final long TOKEN_SECONDS = 60L * 24 * 60 * 60;

    private final String appId;
    private final SecureRandom random = new SecureRandom();
    private final byte[] signingKey = new byte[32];

    // Guarded by this.
    private final Map<String, Long> tokens = new HashMap<>();
    private final Map<Long, Upload> uploads = new HashMap<>();
    private final List<Photo> photos = new ArrayList<>();
    private final List<Video> videos = new ArrayList<>();
    private long lastId = 2000000L;

    private HttpServer server;

    /** A photo posted to the user's timeline. */
    public static class Photo {
        public final String caption;
        public final boolean spherical;
        public final byte[] data;

        Photo(String caption, boolean spherical, byte[] data) {
            this.caption = caption;
            this.spherical = spherical;
            this.data = data;
        }
    }

    /** A video whose upload finished. */
    public static class Video {
        public final String description;
        public final byte[] data;

        Video(String description, byte[] data) {
            this.description = description;
            this.data = data;
        }
    }

    private static class Upload {
        final long videoId;
        final long size;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();

        Upload(long videoId, long size) {
            this.videoId = videoId;
            this.size = size;
        }
    }

    /**
     * @param appId the app's Facebook app id (R.string.facebook_app_id); the login dialog takes
     *              no other client_id
     */
    public FacebookStandIn(String appId) {
        this.appId = appId;
        random.nextBytes(signingKey);
    }

    /**
     * Starts answering on 127.0.0.1 at the given port (HTTPS).
     */
    public void start(int port) throws IOException {
        server = StandInHttp.start(port, true, "facebook-stand-in", this::handle);
    }

    public void stop() {
        if (server != null) {
            StandInHttp.stop(server);
            server = null;
        }
    }

    /**
     * Logs the user in through this stand-in's own login dialog (GET /dialog/oauth with the app's
     * client_id, as the SDK's web login asks it) and returns the access_token its redirect gives.
     * The stand-in must be started; the request trusts the stand-ins' certificate.
     */
    public String logIn() throws IOException {
        URL dialog = new URL("https://127.0.0.1:" + server.getAddress().getPort() + "/dialog/oauth?client_id="
                + URLEncoder.encode(appId, StandardCharsets.UTF_8) + "&redirect_uri=fbconnect://success");
        HttpsURLConnection connection = (HttpsURLConnection) dialog.openConnection();
        connection.setSSLSocketFactory(StandInTls.clientContext().getSocketFactory());
        connection.setInstanceFollowRedirects(false);
        try {
            String location = connection.getHeaderField("Location");
            if (connection.getResponseCode() != 302 || location == null || !location.contains("#")) {
                throw new IOException("login dialog answered " + connection.getResponseCode() + " " + location);
            }
            String fragment = location.substring(location.indexOf('#') + 1);
            String token = StandInHttp.parameters(fragment).get("access_token");
            if (token == null) {
                throw new IOException("no access_token in " + location);
            }
            return token;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The photos posted so far, oldest first.
     */
    public synchronized List<Photo> photos() {
        return new ArrayList<>(photos);
    }

    /**
     * The videos uploaded so far, oldest first.
     */
    public synchronized List<Video> videos() {
        return new ArrayList<>(videos);
    }

    /**
     * Runs the stand-in until the process ends. Arguments (optional): port (18082), app id (the
     * app's facebook_app_id).
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        String appId = args.length > 1 ? args[1] : "100000000000001";
        new FacebookStandIn(appId).start(port);
        System.out.println("Facebook stand-in on https://127.0.0.1:" + port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().replaceAll("/+", "/").replaceFirst("^/v\\d+\\.\\d+/", "/");
        if (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        Map<String, String> parameters = StandInHttp.query(exchange);
        Map<String, byte[]> files = new HashMap<>();
        readBody(exchange, parameters, files);

        if ("GET".equals(method) && path.equals("/dialog/oauth")) {
            login(exchange, parameters);
            return;
        }
        synchronized (this) {
            Long expires = tokens.get(accessToken(exchange, parameters));
            if (expires == null || expires < System.currentTimeMillis() / 1000) {
                error(exchange, 400, 190, "OAuthException", "Invalid OAuth access token.");
            } else if ("GET".equals(method) && path.equals("/me")) {
                me(exchange, parameters.get("fields"));
            } else if ("POST".equals(method) && path.equals("/me/photos")) {
                photo(exchange, parameters, files);
            } else if ("POST".equals(method) && path.equals("/me/videos")) {
                video(exchange, parameters, files);
            } else {
                error(exchange, 400, 100, "GraphMethodException", "Unsupported " + method + " request.");
            }
        }
    }

    private void login(HttpExchange exchange, Map<String, String> parameters) throws IOException {
        String redirect = parameters.get("redirect_uri");
        if (!appId.equals(parameters.get("client_id")) || redirect == null) {
            StandInHttp.sendHtml(exchange, 400, "Facebook stand-in", "<p>Invalid app ID or redirect URI.</p>");
            return;
        }
        String token;
        synchronized (this) {
            token = "EAA" + newToken();
            tokens.put(token, System.currentTimeMillis() / 1000 + TOKEN_SECONDS);
        }
        Map<String, String> answer = new LinkedHashMap<>();
        answer.put("access_token", token);
        answer.put("expires_in", String.valueOf(TOKEN_SECONDS));
        answer.put("signed_request", signedRequest());
        if (parameters.get("state") != null) {
            answer.put("state", parameters.get("state"));
        }
        answer.put("granted_scopes", "public_profile");
        answer.put("denied_scopes", "");
        StringBuilder fragment = new StringBuilder();
        for (Map.Entry<String, String> e : answer.entrySet()) {
            fragment.append(fragment.length() == 0 ? "#" : "&").append(e.getKey()).append('=')
                    .append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
        }
        StandInHttp.redirect(exchange, redirect + fragment);
    }

    private void me(HttpExchange exchange, String fields) throws IOException {
        Map<String, String> user = new LinkedHashMap<>();
        user.put("id", USER_ID);
        user.put("name", FIRST_NAME + " " + LAST_NAME);
        user.put("first_name", FIRST_NAME);
        user.put("middle_name", "");
        user.put("last_name", LAST_NAME);
        user.put("link", "https://127.0.0.1:" + exchange.getLocalAddress().getPort() + "/" + USER_ID);
        JsonObject answer = new JsonObject();
        List<String> wanted = fields == null || fields.isEmpty() ? List.of("id", "name") : List.of(fields.split(","));
        for (String field : wanted) {
            if (user.containsKey(field.trim())) {
                answer.addProperty(field.trim(), user.get(field.trim()));
            }
        }
        StandInHttp.sendJson(exchange, 200, answer);
    }

    private void photo(HttpExchange exchange, Map<String, String> parameters, Map<String, byte[]> files) throws IOException {
        byte[] picture = files.containsKey("picture") ? files.get("picture") : files.get("source");
        if (picture == null || picture.length == 0) {
            error(exchange, 400, 324, "OAuthException", "Requires upload file");
            return;
        }
        String caption = parameters.containsKey("caption") ? parameters.get("caption") : parameters.get("message");
        photos.add(new Photo(caption, "true".equals(parameters.get("allow_spherical_photo")), picture));
        long id = ++lastId;
        JsonObject answer = new JsonObject();
        answer.addProperty("id", String.valueOf(id));
        answer.addProperty("post_id", USER_ID + "_" + id);
        StandInHttp.sendJson(exchange, 200, answer);
    }

    private void video(HttpExchange exchange, Map<String, String> parameters, Map<String, byte[]> files) throws IOException {
        String phase = parameters.get("upload_phase");
        JsonObject answer = new JsonObject();
        if ("start".equals(phase)) {
            long size = number(parameters.get("file_size"));
            if (size <= 0) {
                error(exchange, 400, 100, "OAuthException", "Invalid parameter: file_size");
                return;
            }
            long sessionId = ++lastId;
            Upload upload = new Upload(++lastId, size);
            uploads.put(sessionId, upload);
            answer.addProperty("upload_session_id", String.valueOf(sessionId));
            answer.addProperty("video_id", String.valueOf(upload.videoId));
            range(answer, upload);
            StandInHttp.sendJson(exchange, 200, answer);
            return;
        }
        Upload upload = uploads.get(number(parameters.get("upload_session_id")));
        if (upload == null) {
            error(exchange, 400, 100, "OAuthException", "Invalid upload_session_id");
        } else if ("transfer".equals(phase)) {
            byte[] chunk = files.get("video_file_chunk");
            if (chunk == null || number(parameters.get("start_offset")) != upload.data.size()
                    || upload.data.size() + chunk.length > upload.size) {
                error(exchange, 400, 6001, "OAuthException", "There was a problem uploading your video file.");
                return;
            }
            upload.data.write(chunk);
            range(answer, upload);
            StandInHttp.sendJson(exchange, 200, answer);
        } else if ("finish".equals(phase) && upload.data.size() == upload.size) {
            uploads.values().remove(upload);
            videos.add(new Video(parameters.get("description"), upload.data.toByteArray()));
            answer.addProperty("success", true);
            StandInHttp.sendJson(exchange, 200, answer);
        } else {
            error(exchange, 400, 6001, "OAuthException", "There was a problem uploading your video file.");
        }
    }

    /**
     * The next chunk the client is to send: from what has come to at most CHUNK_BYTES further.
     */
    private static void range(JsonObject answer, Upload upload) {
        long start = upload.data.size();
        answer.addProperty("start_offset", String.valueOf(start));
        answer.addProperty("end_offset", String.valueOf(Math.min(upload.size, start + CHUNK_BYTES)));
    }

    /**
     * Reads a form body (gzip-compressed as the SDK sends one without attachments) or a
     * multipart body into the parameters, file parts into the files.
     */
    private static void readBody(HttpExchange exchange, Map<String, String> parameters,
            Map<String, byte[]> files) throws IOException {
        byte[] body = StandInHttp.body(exchange);
        if (body.length > 0 && "gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
                body = in.readAllBytes();
            }
        }
        Map<String, byte[]> parts = StandInHttp.multipart(exchange, body);
        if (parts != null) {
            for (Map.Entry<String, byte[]> part : parts.entrySet()) {
                files.put(part.getKey(), part.getValue());
                parameters.put(part.getKey(), new String(part.getValue(), StandardCharsets.UTF_8));
            }
        } else if (body.length > 0) {
            parameters.putAll(StandInHttp.parameters(new String(body, StandardCharsets.UTF_8)));
        }
    }

    private static String accessToken(HttpExchange exchange, Map<String, String> parameters) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.startsWith("OAuth ")) {
            return header.substring(6).trim();
        }
        return parameters.get("access_token");
    }

    /**
     * A signed_request as the login answers it: signature "." payload, both base64url, the
     * payload naming the user.
     */
    private String signedRequest() {
        JsonObject payload = new JsonObject();
        payload.addProperty("algorithm", "HMAC-SHA256");
        payload.addProperty("issued_at", System.currentTimeMillis() / 1000);
        payload.addProperty("user_id", USER_ID);
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String encodedPayload = encoder.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
            return encoder.encodeToString(mac.doFinal(encodedPayload.getBytes(StandardCharsets.US_ASCII)))
                    + "." + encodedPayload;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String newToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static long number(String text) {
        try {
            return text == null ? -1 : Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static void error(HttpExchange exchange, int status, int code, String type, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        error.addProperty("type", type);
        error.addProperty("code", code);
        JsonObject body = new JsonObject();
        body.add("error", error);
        StandInHttp.sendJson(exchange, status, body);
    }
}
