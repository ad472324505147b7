/*
 * Serves, on one HTTPS port, a JSON web API for sign-up, access keys, photo uploads and posts; an
 * S3-like store for each upload's two objects; and a web host with an Atom feed, firmware list and
 * files, and HTML pages. One handler dispatches every request by method and path. Accounts, keys,
 * uploads, spheres and posts are kept in memory under the object's lock. A key from /access_token
 * signs the upload calls, and the upload's temporary key signs the storage PUTs. PUT
 * /sphericalphotos/ID succeeds only after both objects are stored, and a post can name a sphere
 * only after that.
 */
package com.galvitro.standin.web;

import com.galvitro.standin.StandInHttp;
import com.galvitro.standin.StandInTls;
import com.galvitro.standin.facebook.FacebookStandIn;
import com.galvitro.standin.twitter.TwitterStandIn;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

/**
 * A stand-in for the maker's servers that the app reaches at server_protocol + server_apihost and
 * server_webhost (both "https://127.0.0.1:18080"): the web API of api/ThetaApiConnector, the web
 * host with its pages and news feed, the firmware download, and the object storage (S3) that the
 * photo upload writes to (PostActivity and SphereViewBaseActivity point their AmazonS3Client at it
 * with the s3_endpoint setting). HTTPS on 127.0.0.1, port 18080 by default, with the stand-ins'
 * certificate ({@link StandInTls}). It keeps what it is sent.
 * <p>
 * Web API (JSON, keys in lower case with underscores; an error is {"error": {"code": "..."}}):
 * <ul>
 * <li>POST /users {"name", "locale", "time_zone"}: sign-up of a Facebook account
 * (Authorization: OAuthToken facebook:TOKEN, asked of the Facebook stand-in's /me) or a Twitter
 * account (X-Auth-Service-Provider and X-Verify-Credentials-Authorization, an OAuth Echo header
 * checked by the Twitter stand-in's verify_credentials); 201, or 400 invalid_name, 401
 * invalid_credentials, 409 already_registered;</li>
 * <li>POST /access_token, same identification: 201 {"credentials": {"access_key_id",
 * "secret_access_key", "expires_date" (seconds)}, "user": {"name"}}, or 403 not_registered;</li>
 * <li>requests signed with such a key ("Authorization: APE KEY_ID:SIGNATURE", the HMAC-SHA256 of
 * api/util/Signature; else 401 invalid_access_key, expired_access_key or invalid_signature):
 * POST /sphericalphotos (201: temporary storage credentials, "edit-media" with the equirectangular
 * and metadata object URIs, and "edit", this upload's URL), PUT /sphericalphotos/ID once both
 * objects are stored (200 {"sphere_id"}, else 400 missing_media), POST /posts[?with=...]
 * {"sphere_id", "note", "privacy" (public or unlisted)} (201 {"id", "note", "privacy",
 * "sphere_uri", "thumbnail_uri"}).</li>
 * </ul>
 * Object storage: PUT /galvitro-spheres/UPLOAD_ID/(equirectangular.jpg|metadata.json), path-style
 * as the AWS SDK sends to an IP endpoint, signed with the upload's temporary key and session token
 * (plain or aws-chunked body); answered with the ETag (MD5) the SDK checks. The object URIs given
 * out name s3.amazonaws.com, from which aws/AwsUtil reads bucket and key; the request goes to the
 * client's endpoint.
 * <p>
 * Web host: GET /news.atom (the news feed: entries with id, title, published, link and
 * style="important"), /firmware/update.json ({"firmwares": [{"version", "revision", "filePath",
 * "patchFilePath"}], newest first) and the .frm files under /firmware, and the pages: / (the
 * gallery of public posts), /s/ID (a post) with /s/ID/image.jpg, /news/N, /terms, /faq, /manual,
 * /firmware/info, /sign_out.
 */
public class WebStandIn {

    /** The port of server_apihost and server_webhost. */
    public static final int DEFAULT_PORT = 18080;

    /** The bucket the upload's object URIs name. */
    public static final String BUCKET = "galvitro-spheres";

    private static final long ACCESS_KEY_SECONDS = 30L * 24 * 60 * 60;
    private static final long UPLOAD_SECONDS = 60L * 60;
    private static final String EQUIRECTANGULAR = "equirectangular.jpg";
    private static final String METADATA = "metadata.json";
    private static final String FIRMWARE_PATH = "/firmware";
    private static final int FULL_FIRMWARE_BYTES = 1536 * 1024;
    private static final int PATCH_FIRMWARE_BYTES = 512 * 1024;
    private static final int FIRMWARE_CHUNK_BYTES = 32 * 1024;

    private final String twitterUrl = "http://127.0.0.1:" + TwitterStandIn.DEFAULT_PORT;
    private final String facebookUrl = "https://127.0.0.1:" + FacebookStandIn.DEFAULT_PORT;
    private final SecureRandom random = new SecureRandom();

    // Guarded by this.
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, AccessKey> accessKeys = new HashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private final Map<String, Upload> spheres = new HashMap<>();
    private final List<Post> posts = new ArrayList<>();
    private final List<News> news = new ArrayList<>();
    private final List<Firmware> firmwares = new ArrayList<>();
    private long lastPostId;

    private HttpServer server;

    /** An account of the maker's service, made by sign-up with a social account. */
    public static class Account {
        public final String sns;
        public final String name;
        public final String locale;
        public final String timeZone;

        Account(String sns, String name, String locale, String timeZone) {
            this.sns = sns;
            this.name = name;
            this.locale = locale;
            this.timeZone = timeZone;
        }
    }

    private static class AccessKey {
        final String secret;
        final Account account;
        final long expires;

        AccessKey(String secret, Account account, long expires) {
            this.secret = secret;
            this.account = account;
            this.expires = expires;
        }
    }

    private static class Upload {
        final String id;
        final Account account;
        final String keyId;
        final String sessionToken;
        final long expires;
        final Map<String, byte[]> objects = new HashMap<>();
        String sphereId;

        Upload(String id, Account account, String keyId, String sessionToken, long expires) {
            this.id = id;
            this.account = account;
            this.keyId = keyId;
            this.sessionToken = sessionToken;
            this.expires = expires;
        }
    }

    /** A post of a spherical photo. */
    public static class Post {
        public final long id;
        public final Account account;
        public final String sphereId;
        public final String note;
        public final String privacy;
        public final String with;
        public final byte[] image;
        public final byte[] metadata;

        Post(long id, Account account, Upload upload, String note, String privacy, String with) {
            this.id = id;
            this.account = account;
            this.sphereId = upload.sphereId;
            this.note = note;
            this.privacy = privacy;
            this.with = with;
            this.image = upload.objects.get(EQUIRECTANGULAR);
            this.metadata = upload.objects.get(METADATA);
        }
    }

    private static class News {
        final int number;
        final String title;
        final Date published;
        final boolean important;

        News(int number, String title, Date published, boolean important) {
            this.number = number;
            this.title = title;
            this.published = published;
            this.important = important;
        }
    }

    private static class Firmware {
        final String version;
        final int revision;

        Firmware(String version, int revision) {
            this.version = version;
            this.revision = revision;
        }

        String fullPath() {
            return "/fw_" + version + "_full.frm";
        }

        String patchPath() {
            return "/fw_" + version + "_diff.frm";
        }
    }

    /**
     * A stand-in with one news entry and four firmware versions, newest first: 2.40.1 (revision
     * 4), 2.30.1 (3, the camera stand-in's default), 1.00.2 (2) and 1.00.1 (1); each has a full
     * .frm file of 1.5 MiB and a patch (from the revision before) of 512 KiB.
     */
    public WebStandIn() {
        news.add(new News(1, "Stand-in news service started", new Date(), false));
        firmwares.add(new Firmware("2.40.1", 4));
        firmwares.add(new Firmware("2.30.1", 3));
        firmwares.add(new Firmware("1.00.2", 2));
        firmwares.add(new Firmware("1.00.1", 1));
    }

    /**
     * Starts answering on 127.0.0.1 at the given port (HTTPS).
     */
    public void start(int port) throws IOException {
        server = StandInHttp.start(port, true, "web-stand-in", this::handle);
    }

    public void stop() {
        if (server != null) {
            StandInHttp.stop(server);
            server = null;
        }
    }

    /**
     * Puts a news entry, published now, at the top of the feed.
     */
    public synchronized void addNews(String title, boolean important) {
        news.add(0, new News(news.size() + 1, title, new Date(), important));
    }

    /**
     * The accounts signed up so far.
     */
    public synchronized List<Account> accounts() {
        return new ArrayList<>(accounts.values());
    }

    /**
     * The posts made so far, oldest first.
     */
    public synchronized List<Post> posts() {
        return new ArrayList<>(posts);
    }

    /**
     * Runs the stand-in until the process ends. Argument (optional): port (18080).
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        new WebStandIn().start(port);
        System.out.println("Maker web stand-in on https://127.0.0.1:" + port + " (certificate "
                + StandInTls.certificate().getSubjectX500Principal() + ")");
    }

    //*********************************************************************************************
    // Routing
    //*********************************************************************************************

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        byte[] body = StandInHttp.body(exchange);
        boolean get = "GET".equals(method) || "HEAD".equals(method);
        if ("POST".equals(method) && path.equals("/users")) {
            signUp(exchange, body);
        } else if ("POST".equals(method) && path.equals("/access_token")) {
            accessToken(exchange);
        } else if ("POST".equals(method) && path.equals("/sphericalphotos")) {
            initiateUpload(exchange);
        } else if ("PUT".equals(method) && path.startsWith("/sphericalphotos/")) {
            completeUpload(exchange, path.substring("/sphericalphotos/".length()));
        } else if ("POST".equals(method) && path.equals("/posts")) {
            createPost(exchange, body);
        } else if (path.equals("/" + BUCKET) || path.startsWith("/" + BUCKET + "/")) {
            storage(exchange, path, body);
        } else if (get && path.equals("/news.atom")) {
            newsFeed(exchange);
        } else if (get && path.equals(FIRMWARE_PATH + "/update.json")) {
            firmwareList(exchange);
        } else if (get && path.startsWith(FIRMWARE_PATH + "/") && path.endsWith(".frm")) {
            firmwareFile(exchange, path.substring(FIRMWARE_PATH.length()));
        } else if (get) {
            page(exchange, path);
        } else {
            apiError(exchange, 404, "not_found");
        }
    }

    //*********************************************************************************************
    // Accounts
    //*********************************************************************************************

    private void signUp(HttpExchange exchange, byte[] body) throws IOException {
        String sns = socialAccount(exchange);
        if (sns == null) {
            apiError(exchange, 401, "invalid_credentials");
            return;
        }
        JsonObject user = json(body);
        String name = user == null ? null : string(user, "name");
        if (name == null || name.trim().isEmpty()) {
            apiError(exchange, 400, "invalid_name");
            return;
        }
        synchronized (this) {
            if (accounts.containsKey(sns)) {
                apiError(exchange, 409, "already_registered");
                return;
            }
            Account account = new Account(sns, name, string(user, "locale"), string(user, "time_zone"));
            accounts.put(sns, account);
            JsonObject answer = new JsonObject();
            answer.add("user", userJson(account));
            StandInHttp.sendJson(exchange, 201, answer);
        }
    }

    private void accessToken(HttpExchange exchange) throws IOException {
        String sns = socialAccount(exchange);
        if (sns == null) {
            apiError(exchange, 401, "invalid_credentials");
            return;
        }
        synchronized (this) {
            Account account = accounts.get(sns);
            if (account == null) {
                apiError(exchange, 403, "not_registered");
                return;
            }
            String keyId = newKey(20);
            AccessKey key = new AccessKey(newKey(40), account, now() + ACCESS_KEY_SECONDS);
            accessKeys.put(keyId, key);
            JsonObject credentials = new JsonObject();
            credentials.addProperty("access_key_id", keyId);
            credentials.addProperty("secret_access_key", key.secret);
            credentials.addProperty("expires_date", key.expires);
            JsonObject answer = new JsonObject();
            answer.add("credentials", credentials);
            answer.add("user", userJson(account));
            StandInHttp.sendJson(exchange, 201, answer);
        }
    }

    /**
     * The social account the request proves, "facebook:ID" or "twitter:ID", asked of the social
     * stand-in as the service would ask the social network; null if there is none.
     */
    private String socialAccount(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String provider = exchange.getRequestHeaders().getFirst("X-Auth-Service-Provider");
        String echo = exchange.getRequestHeaders().getFirst("X-Verify-Credentials-Authorization");
        JsonObject user;
        String sns;
        if (authorization != null && authorization.startsWith("OAuthToken facebook:")) {
            String token = authorization.substring("OAuthToken facebook:".length()).trim();
            user = ask(facebookUrl + "/me?fields=id,name&access_token="
                    + URLEncoder.encode(token, StandardCharsets.UTF_8), null);
            sns = "facebook:";
        } else if (provider != null && provider.contains("twitter.com") && echo != null) {
            user = ask(twitterUrl + "/1.1/account/verify_credentials.json", echo);
            sns = "twitter:";
        } else {
            return null;
        }
        String id = user == null ? null : user.has("id_str") ? string(user, "id_str") : string(user, "id");
        return id == null ? null : sns + id;
    }

    /**
     * GETs the social stand-in's JSON answer, or null if it refuses.
     */
    private static JsonObject ask(String url, String authorization) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(StandInTls.clientContext().getSocketFactory());
        }
        if (authorization != null) {
            connection.setRequestProperty("Authorization", authorization);
        }
        try {
            if (connection.getResponseCode() != 200) {
                return null;
            }
            try (InputStreamReader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(reader).getAsJsonObject();
            }
        } catch (IOException e) {
            // the social stand-in is not running: nothing is proven
            return null;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The account whose access key signed the request (api/util/Signature over method, host, path
     * and query parameters), or null after answering 401.
     */
    private Account signedBy(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String code = "invalid_access_key";
        if (authorization != null && authorization.startsWith("APE ") && authorization.indexOf(':') > 0) {
            String keyId = authorization.substring(4, authorization.indexOf(':'));
            String signature = authorization.substring(authorization.indexOf(':') + 1).replaceAll("\\s", "");
            AccessKey key = accessKeys.get(keyId);
            if (key != null && key.expires <= now()) {
                code = "expired_access_key";
            } else if (key != null) {
                String host = exchange.getRequestHeaders().getFirst("Host");
                host = host == null ? "" : host.replaceFirst(":\\d+$", "");
                String expected = signature(key.secret, exchange.getRequestMethod(), host,
                        exchange.getRequestURI().getPath(), StandInHttp.query(exchange));
                if (MessageDigest.isEqual(expected.getBytes(StandardCharsets.US_ASCII),
                        signature.getBytes(StandardCharsets.US_ASCII))) {
                    return key.account;
                }
                code = "invalid_signature";
            }
        }
        apiError(exchange, 401, code);
        return null;
    }

    private static String signature(String secret, String method, String host, String path,
            Map<String, String> query) {
        StringBuilder text = new StringBuilder(method + "\n" + host + "\n"
                + URLEncoder.encode(path, StandardCharsets.UTF_8) + "\n");
        StringBuilder pairs = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(query).entrySet()) {
            if (pairs.length() > 0) {
                pairs.append('&');
            }
            pairs.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
        }
        text.append(pairs);
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    //*********************************************************************************************
    // Photo upload and posts
    //*********************************************************************************************

    private synchronized void initiateUpload(HttpExchange exchange) throws IOException {
        Account account = signedBy(exchange);
        if (account == null) {
            return;
        }
        String keyId = "ASIA" + newKey(16).toUpperCase(Locale.ROOT);
        String secret = newKey(40);
        Upload upload = new Upload(newKey(24), account, keyId, newKey(64), now() + UPLOAD_SECONDS);
        uploads.put(upload.id, upload);

        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject credentials = new JsonObject();
        credentials.addProperty("access_key_id", keyId);
        credentials.addProperty("secret_access_key", secret);
        credentials.addProperty("session_token", upload.sessionToken);
        credentials.addProperty("expiration", iso.format(new Date(upload.expires * 1000)));
        credentials.addProperty("expires_date", upload.expires);
        JsonObject editMedia = new JsonObject();
        editMedia.add("equirectangular", media(upload, EQUIRECTANGULAR));
        editMedia.add("metadata", media(upload, METADATA));
        JsonObject answer = new JsonObject();
        answer.add("credentials", credentials);
        answer.add("edit-media", editMedia);
        answer.addProperty("edit", base(exchange) + "/sphericalphotos/" + upload.id);
        StandInHttp.sendJson(exchange, 201, answer);
    }

    private static JsonObject media(Upload upload, String name) {
        JsonObject media = new JsonObject();
        media.addProperty("uri", "https://s3.amazonaws.com/" + BUCKET + "/" + upload.id + "/" + name);
        media.addProperty("required", true);
        return media;
    }

    private synchronized void completeUpload(HttpExchange exchange, String id) throws IOException {
        Account account = signedBy(exchange);
        if (account == null) {
            return;
        }
        Upload upload = uploads.get(id);
        if (upload == null || upload.account != account) {
            apiError(exchange, 404, "not_found");
            return;
        }
        if (!upload.objects.containsKey(EQUIRECTANGULAR) || !upload.objects.containsKey(METADATA)) {
            apiError(exchange, 400, "missing_media");
            return;
        }
        if (upload.sphereId == null) {
            upload.sphereId = newKey(12);
            spheres.put(upload.sphereId, upload);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("sphere_id", upload.sphereId);
        StandInHttp.sendJson(exchange, 200, answer);
    }

    private synchronized void createPost(HttpExchange exchange, byte[] body) throws IOException {
        Account account = signedBy(exchange);
        if (account == null) {
            return;
        }
        JsonObject request = json(body);
        Upload sphere = request == null ? null : spheres.get(string(request, "sphere_id"));
        if (sphere == null || sphere.account != account) {
            apiError(exchange, 404, "sphere_not_found");
            return;
        }
        String privacy = string(request, "privacy");
        if (!"public".equals(privacy) && !"unlisted".equals(privacy)) {
            apiError(exchange, 400, "invalid_privacy");
            return;
        }
        String note = string(request, "note");
        Post post = new Post(++lastPostId, account, sphere, note == null ? "" : note, privacy,
                StandInHttp.query(exchange).get("with"));
        posts.add(post);
        JsonObject answer = new JsonObject();
        answer.addProperty("id", post.id);
        answer.addProperty("note", post.note);
        answer.addProperty("privacy", post.privacy);
        answer.addProperty("sphere_uri", base(exchange) + "/s/" + post.id);
        answer.addProperty("thumbnail_uri", base(exchange) + "/s/" + post.id + "/image.jpg");
        StandInHttp.sendJson(exchange, 201, answer);
    }

    /**
     * Object storage: PUT of an upload's object, with the upload's temporary key and session
     * token; HEAD of the bucket (its region).
     */
    private synchronized void storage(HttpExchange exchange, String path, byte[] body) throws IOException {
        String method = exchange.getRequestMethod();
        if ("HEAD".equals(method) && path.equals("/" + BUCKET)) {
            // The region is fixed at us-east-1 in this stub, unlike S3, which reports the region
            // the bucket was created in.
            exchange.getResponseHeaders().set("x-amz-bucket-region", "us-east-1");
            StandInHttp.send(exchange, 200, null, new byte[0]);
            return;
        }
        String[] key = path.substring(BUCKET.length() + 2).split("/", 2);
        Upload upload = uploads.get(key[0]);
        if (!"PUT".equals(method) || upload == null || key.length < 2
                || !(key[1].equals(EQUIRECTANGULAR) || key[1].equals(METADATA))) {
            s3Error(exchange, 403, "AccessDenied", "Access Denied");
            return;
        }
        // Only the access key id in the Authorization header is compared; the signature is never
        // recomputed in this stub, unlike S3, which checks the request signature and answers 403
        // SignatureDoesNotMatch when it differs.
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !(authorization.contains("Credential=" + upload.keyId + "/")
                || authorization.startsWith("AWS " + upload.keyId + ":"))) {
            s3Error(exchange, 403, "InvalidAccessKeyId", "The AWS Access Key Id you provided does not exist in our records.");
            return;
        }
        if (!upload.sessionToken.equals(exchange.getRequestHeaders().getFirst("x-amz-security-token"))
                || upload.expires <= now()) {
            s3Error(exchange, 400, "ExpiredToken", "The provided token has expired.");
            return;
        }
        String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
        String sha = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
        // The chunk signatures are dropped unread in this stub, unlike S3, which verifies each
        // chunk-signature of an aws-chunked body and rejects the upload on a mismatch.
        if ((encoding != null && encoding.contains("aws-chunked")) || (sha != null && sha.startsWith("STREAMING-"))) {
            body = unchunk(body);
        }
        upload.objects.put(key[1], body);
        try {
            String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(body));
            exchange.getResponseHeaders().set("ETag", "\"" + md5 + "\"");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        StandInHttp.send(exchange, 200, null, new byte[0]);
    }

    /**
     * The data of an aws-chunked body: chunks "HEX-SIZE;chunk-signature=...\r\nDATA\r\n", ending
     * with a chunk of size 0.
     */
    private static byte[] unchunk(byte[] body) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int at = 0;
        while (at < body.length) {
            int lineEnd = at;
            while (lineEnd + 1 < body.length && !(body[lineEnd] == '\r' && body[lineEnd + 1] == '\n')) {
                lineEnd++;
            }
            String header = new String(body, at, lineEnd - at, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(header.split(";")[0].trim(), 16);
            if (size == 0) {
                break;
            }
            data.write(body, lineEnd + 2, size);
            at = lineEnd + 2 + size + 2;
        }
        return data.toByteArray();
    }

    //*********************************************************************************************
    // News and firmware
    //*********************************************************************************************

    private synchronized void newsFeed(HttpExchange exchange) throws IOException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        StringBuilder feed = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<feed xmlns=\"http://www.w3.org/2005/Atom\">\n<title>News</title>\n"
                + "<id>" + base(exchange) + "/news.atom</id>\n<updated>"
                + format.format(news.get(0).published) + "</updated>\n");
        for (News entry : news) {
            feed.append(entry.important ? "<entry style=\"important\">" : "<entry>")
                    .append("<id>").append(base(exchange)).append("/news/").append(entry.number).append("</id>")
                    .append("<title>").append(StandInHttp.escape(entry.title)).append("</title>")
                    .append("<published>").append(format.format(entry.published)).append("</published>")
                    .append("<link href=\"").append(base(exchange)).append("/news/").append(entry.number)
                    .append("\"/></entry>\n");
        }
        feed.append("</feed>\n");
        StandInHttp.send(exchange, 200, "application/atom+xml; charset=utf-8",
                feed.toString().getBytes(StandardCharsets.UTF_8));
    }

    private synchronized void firmwareList(HttpExchange exchange) throws IOException {
        JsonArray list = new JsonArray();
        for (Firmware firmware : firmwares) {
            JsonObject entry = new JsonObject();
            entry.addProperty("version", firmware.version);
            entry.addProperty("revision", firmware.revision);
            entry.addProperty("filePath", firmware.fullPath());
            entry.addProperty("patchFilePath", firmware.patchPath());
            list.add(entry);
        }
        JsonObject answer = new JsonObject();
        answer.add("firmwares", list);
        StandInHttp.sendJson(exchange, 200, answer);
    }

    /**
     * A .frm file, sent at about 320 KB/s as over the internet (so a download can be cancelled on
     * the way).
     */
    private void firmwareFile(HttpExchange exchange, String name) throws IOException {
        byte[] data = null;
        synchronized (this) {
            for (Firmware firmware : firmwares) {
                boolean full = name.equals(firmware.fullPath());
                if (full || name.equals(firmware.patchPath())) {
                    // The file's bytes follow from its name, so every download of it is the same.
                    data = new byte[full ? FULL_FIRMWARE_BYTES : PATCH_FIRMWARE_BYTES];
                    new Random(name.hashCode()).nextBytes(data);
                    byte[] header = ("FRM " + firmware.version + (full ? " full\n" : " diff\n")).getBytes(StandardCharsets.US_ASCII);
                    System.arraycopy(header, 0, data, 0, header.length);
                }
            }
        }
        if (data == null) {
            StandInHttp.sendHtml(exchange, 404, "Not found", "<p>No such firmware file.</p>");
        } else if ("HEAD".equals(exchange.getRequestMethod())) {
            StandInHttp.send(exchange, 200, "application/octet-stream", data);
        } else {
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, data.length);
            OutputStream out = exchange.getResponseBody();
            try {
                for (int at = 0; at < data.length; at += FIRMWARE_CHUNK_BYTES) {
                    out.write(data, at, Math.min(FIRMWARE_CHUNK_BYTES, data.length - at));
                    out.flush();
                    Thread.sleep(100);
                }
            } catch (IOException e) {
                // The app hung up: it reads only the length (the download size), or it cancelled.
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                exchange.close();
            }
        }
    }


    //*********************************************************************************************
    // Pages
    //*********************************************************************************************

    private synchronized void page(HttpExchange exchange, String path) throws IOException {
        StringBuilder body = new StringBuilder();
        if (path.equals("/")) {
            body.append("<ul>\n");
            for (int i = posts.size() - 1; i >= 0; i--) {
                Post post = posts.get(i);
                if ("public".equals(post.privacy)) {
                    body.append("<li><a href=\"/s/").append(post.id).append("\">")
                            .append(StandInHttp.escape(post.note)).append("</a> by ")
                            .append(StandInHttp.escape(post.account.name)).append("</li>\n");
                }
            }
            StandInHttp.sendHtml(exchange, 200, "Gallery", body.append("</ul>").toString());
            return;
        }
        if (path.startsWith("/s/")) {
            String[] parts = path.substring(3).split("/", 2);
            Post post = null;
            for (Post p : posts) {
                if (String.valueOf(p.id).equals(parts[0])) {
                    post = p;
                }
            }
            if (post != null && parts.length == 1) {
                StandInHttp.sendHtml(exchange, 200, post.note.isEmpty() ? "Spherical image" : post.note,
                        "<p>by " + StandInHttp.escape(post.account.name) + "</p>\n<img src=\"/s/" + post.id
                                + "/image.jpg\" alt=\"\">");
                return;
            }
            if (post != null && parts[1].equals("image.jpg")) {
                StandInHttp.send(exchange, 200, "image/jpeg", post.image);
                return;
            }
        }
        if (path.startsWith("/news/")) {
            for (News entry : news) {
                if (path.equals("/news/" + entry.number)) {
                    StandInHttp.sendHtml(exchange, 200, entry.title, "<p>" + entry.published + "</p>");
                    return;
                }
            }
        }
        if (path.equals(FIRMWARE_PATH + "/info")) {
            body.append("<ul>\n");
            for (Firmware firmware : firmwares) {
                body.append("<li>").append(firmware.version).append("</li>\n");
            }
            StandInHttp.sendHtml(exchange, 200, "Firmware", body.append("</ul>").toString());
            return;
        }
        Map<String, String> pages = new LinkedHashMap<>();
        pages.put("/terms", "Terms of use");
        pages.put("/faq", "FAQ");
        pages.put("/manual", "Manual");
        if (pages.containsKey(path)) {
            StandInHttp.sendHtml(exchange, 200, pages.get(path), "<p>" + pages.get(path) + " of the stand-in service.</p>");
        } else if (path.equals("/sign_out")) {
            StandInHttp.redirect(exchange, "/");
        } else {
            StandInHttp.sendHtml(exchange, 404, "Not found", "<p>There is no such page.</p>");
        }
    }

    //*********************************************************************************************
    // Helpers
    //*********************************************************************************************

    private static String base(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return "https://" + (host != null ? host : "127.0.0.1:" + exchange.getLocalAddress().getPort());
    }

    private static JsonObject userJson(Account account) {
        JsonObject user = new JsonObject();
        user.addProperty("name", account.name);
        return user;
    }

    private static JsonObject json(byte[] body) {
        try {
            JsonElement element = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    private static String string(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private String newKey(int length) {
        String letters = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < length; i++) {
            key.append(letters.charAt(random.nextInt(letters.length())));
        }
        return key.toString();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static void apiError(HttpExchange exchange, int status, String code) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        JsonObject body = new JsonObject();
        body.add("error", error);
        StandInHttp.sendJson(exchange, status, body);
    }

    private static void s3Error(HttpExchange exchange, int status, String code, String message) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>"
                + message + "</Message><RequestId>standin</RequestId></Error>";
        StandInHttp.send(exchange, status, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
    }
}
