package com.galvitro.standin.twitter;

import com.galvitro.standin.StandInHttp;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URLDecoder;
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
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A stand-in for Twitter's REST API and OAuth 1.0a server, which the app reaches through twitter4j
 * 3.0.6 (TwitterActivity, the tweet step of PostActivity and SphereViewBaseActivity) and through
 * OAuth Echo (api/util/TwitterUtil, checked by the maker web stand-in). Plain HTTP on 127.0.0.1,
 * port 18081 by default; src/main/resources/twitter4j.properties points twitter4j's REST base URL
 * and OAuth URLs at it.
 * <ul>
 * <li>POST /oauth/request_token (with oauth_callback): a request token;</li>
 * <li>GET /oauth/authenticate or /oauth/authorize?oauth_token=...: the user (the one account this
 * stand-in holds) allows the app at once, and the answer is a 302 to the callback with oauth_token
 * and oauth_verifier added;</li>
 * <li>POST /oauth/access_token (request token and oauth_verifier): an access token with user_id
 * and screen_name;</li>
 * <li>GET /1.1/account/verify_credentials.json: the user;</li>
 * <li>POST /1.1/statuses/update.json (status=...): the tweet is kept ({@link #tweets()}) and
 * answered as a status.</li>
 * </ul>
 * Every request must carry a valid OAuth 1.0a HMAC-SHA1 signature made with the consumer secret
 * the app holds and the token secret this stand-in gave out, over the URL it was sent to or over
 * the same path on https://api.twitter.com (the URL an OAuth Echo header is signed for); otherwise
 * the answer is Twitter's 401 "Could not authenticate you" (code 32).
 */
public class TwitterStandIn {

    /** The port twitter4j.properties names. */
    public static final int DEFAULT_PORT = 18081;

    /** The screen name and name of the one account this stand-in holds. */
    public static final String SCREEN_NAME = "standin_user";
    public static final String NAME = "Stand-in User";

    private static final long USER_ID = 1001L;
    private static final String PUBLIC_BASE = "https://api.twitter.com";
    private static final String DATE_FORMAT = "EEE MMM dd HH:mm:ss Z yyyy";

    private final String consumerKey;
    private final String consumerSecret;
    private final SecureRandom random = new SecureRandom();
    private final Date created = new Date();

    // Guarded by this.
    private final Map<String, RequestToken> requestTokens = new HashMap<>();
    private final Map<String, String> accessTokenSecrets = new HashMap<>();
    private final List<String> tweets = new ArrayList<>();
    private long lastStatusId = 1000000L;

    private HttpServer server;

    private static class RequestToken {
        final String secret;
        final String callback;
        String verifier;

        RequestToken(String secret, String callback) {
            this.secret = secret;
            this.callback = callback;
        }
    }

    /**
     * @param consumerKey    the app's consumer key (R.string.twitter_consumer_key)
     * @param consumerSecret the app's consumer secret (R.string.twitter_consumer_secret)
     */
    public TwitterStandIn(String consumerKey, String consumerSecret) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }

    /**
     * Starts answering on 127.0.0.1 at the given port.
     */
    public void start(int port) throws IOException {
        server = StandInHttp.start(port, false, "twitter-stand-in", this::handle);
    }

    public void stop() {
        if (server != null) {
            StandInHttp.stop(server);
            server = null;
        }
    }

    /**
     * The texts of the tweets posted so far, oldest first.
     */
    public synchronized List<String> tweets() {
        return new ArrayList<>(tweets);
    }

    /**
     * Runs the stand-in until the process ends. Arguments (optional): port (18081), consumer key
     * and secret (the app's values in strings.xml).
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        String key = args.length > 1 ? args[1] : "galvitro-consumer-key";
        String secret = args.length > 2 ? args[2] : "galvitro-consumer-secret";
        new TwitterStandIn(key, secret).start(port);
        System.out.println("Twitter stand-in on http://127.0.0.1:" + port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        byte[] body = StandInHttp.body(exchange);
        Map<String, String> query = StandInHttp.query(exchange);
        if ("GET".equals(method) && (path.equals("/oauth/authenticate") || path.equals("/oauth/authorize"))) {
            authorize(exchange, query.get("oauth_token"));
            return;
        }
        Map<String, String> form = new HashMap<>();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            form = StandInHttp.parameters(new String(body, StandardCharsets.UTF_8));
        }
        Map<String, String> oauth = oauthParameters(exchange.getRequestHeaders().getFirst("Authorization"));
        synchronized (this) {
            if ("POST".equals(method) && path.equals("/oauth/request_token")) {
                String callback = oauth.containsKey("oauth_callback") ? oauth.get("oauth_callback") : form.get("oauth_callback");
                if (!verified(exchange, oauth, query, form, "") || callback == null) {
                    unauthorized(exchange);
                    return;
                }
                String token = newToken();
                String secret = newToken();
                requestTokens.put(token, new RequestToken(secret, callback));
                sendForm(exchange, "oauth_token=" + token + "&oauth_token_secret=" + secret
                        + "&oauth_callback_confirmed=true");
            } else if ("POST".equals(method) && path.equals("/oauth/access_token")) {
                RequestToken request = requestTokens.get(oauth.get("oauth_token"));
                String verifier = oauth.containsKey("oauth_verifier") ? oauth.get("oauth_verifier") : form.get("oauth_verifier");
                if (request == null || request.verifier == null || !request.verifier.equals(verifier)
                        || !verified(exchange, oauth, query, form, request.secret)) {
                    unauthorized(exchange);
                    return;
                }
                requestTokens.remove(oauth.get("oauth_token"));
                String token = USER_ID + "-" + newToken();
                String secret = newToken();
                accessTokenSecrets.put(token, secret);
                sendForm(exchange, "oauth_token=" + token + "&oauth_token_secret=" + secret
                        + "&user_id=" + USER_ID + "&screen_name=" + SCREEN_NAME);
            } else if ("GET".equals(method) && path.equals("/1.1/account/verify_credentials.json")) {
                if (!verifiedWithAccessToken(exchange, oauth, query, form)) {
                    unauthorized(exchange);
                    return;
                }
                StandInHttp.sendJson(exchange, 200, user());
            } else if ("POST".equals(method) && path.equals("/1.1/statuses/update.json")) {
                if (!verifiedWithAccessToken(exchange, oauth, query, form)) {
                    unauthorized(exchange);
                    return;
                }
                String text = form.containsKey("status") ? form.get("status") : query.get("status");
                if (text == null || text.isEmpty()) {
                    error(exchange, 403, 170, "Missing required parameter: status.");
                    return;
                }
                tweets.add(text);
                JsonObject status = new JsonObject();
                long id = ++lastStatusId;
                status.addProperty("id", id);
                status.addProperty("id_str", String.valueOf(id));
                status.addProperty("created_at", date(new Date()));
                status.addProperty("text", text);
                status.addProperty("source", "web");
                status.addProperty("truncated", false);
                status.add("user", user());
                StandInHttp.sendJson(exchange, 200, status);
            } else {
                error(exchange, 404, 34, "Sorry, that page does not exist");
            }
        }
    }

    private void authorize(HttpExchange exchange, String token) throws IOException {
        String location;
        synchronized (this) {
            RequestToken request = token == null ? null : requestTokens.get(token);
            if (request == null) {
                StandInHttp.sendHtml(exchange, 400, "Twitter stand-in", "<p>This page is no longer valid.</p>");
                return;
            }
            request.verifier = newToken();
            if ("oob".equals(request.callback)) {
                StandInHttp.sendHtml(exchange, 200, "Twitter stand-in",
                        "<p>PIN: <code>" + request.verifier + "</code></p>");
                return;
            }
            location = request.callback + (request.callback.contains("?") ? "&" : "?")
                    + "oauth_token=" + token + "&oauth_verifier=" + request.verifier;
        }
        StandInHttp.redirect(exchange, location);
    }

    private boolean verifiedWithAccessToken(HttpExchange exchange, Map<String, String> oauth,
            Map<String, String> query, Map<String, String> form) {
        String secret = accessTokenSecrets.get(oauth.get("oauth_token"));
        return secret != null && verified(exchange, oauth, query, form, secret);
    }

    /**
     * Checks the request's OAuth 1.0a HMAC-SHA1 signature (RFC 5849, 3.4) with the app's consumer
     * secret and the token secret, over the URL the request came to and over the same path on
     * Twitter's public API host.
     */
    private boolean verified(HttpExchange exchange, Map<String, String> oauth, Map<String, String> query,
            Map<String, String> form, String tokenSecret) {
        String signature = oauth.get("oauth_signature");
        if (signature == null || !consumerKey.equals(oauth.get("oauth_consumer_key"))
                || !"HMAC-SHA1".equals(oauth.get("oauth_signature_method"))) {
            return false;
        }
        TreeMap<String, List<String>> sorted = new TreeMap<>();
        List<Map<String, String>> sources = List.of(oauth, query, form);
        for (Map<String, String> source : sources) {
            for (Map.Entry<String, String> e : source.entrySet()) {
                if (source == oauth && (e.getKey().equals("oauth_signature") || e.getKey().equals("realm"))) {
                    continue;
                }
                sorted.computeIfAbsent(encode(e.getKey()), k -> new ArrayList<>()).add(encode(e.getValue()));
            }
        }
        StringBuilder normalized = new StringBuilder();
        for (Map.Entry<String, List<String>> e : sorted.entrySet()) {
            List<String> values = e.getValue();
            values.sort(null);
            for (String value : values) {
                if (normalized.length() > 0) {
                    normalized.append('&');
                }
                normalized.append(e.getKey()).append('=').append(value);
            }
        }
        String path = exchange.getRequestURI().getRawPath();
        String host = exchange.getRequestHeaders().getFirst("Host");
        String key = encode(consumerSecret) + "&" + encode(tokenSecret);
        for (String base : new String[] {"http://" + (host == null ? "" : host.toLowerCase()), PUBLIC_BASE}) {
            String baseString = exchange.getRequestMethod() + "&" + encode(base + path) + "&" + encode(normalized.toString());
            if (MessageDigest.isEqual(hmacSha1(key, baseString).getBytes(StandardCharsets.US_ASCII),
                    signature.getBytes(StandardCharsets.US_ASCII))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The parameters of an "OAuth k="v", ..." Authorization header, decoded.
     */
    private static Map<String, String> oauthParameters(String header) {
        Map<String, String> parameters = new HashMap<>();
        if (header == null || !header.startsWith("OAuth ")) {
            return parameters;
        }
        for (String item : header.substring(6).split(",")) {
            int eq = item.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String value = item.substring(eq + 1).trim();
            if (value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2) {
                value = value.substring(1, value.length() - 1);
            }
            parameters.put(item.substring(0, eq).trim(), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return parameters;
    }

    /**
     * RFC 3986 percent-encoding, as OAuth 1.0a asks.
     */
    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8)
                .replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private static String hmacSha1(String key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private JsonObject user() {
        JsonObject user = new JsonObject();
        user.addProperty("id", USER_ID);
        user.addProperty("id_str", String.valueOf(USER_ID));
        user.addProperty("name", NAME);
        user.addProperty("screen_name", SCREEN_NAME);
        user.addProperty("created_at", date(created));
        user.addProperty("protected", false);
        user.addProperty("statuses_count", tweets.size());
        return user;
    }

    private String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    private static String date(Date date) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static void sendForm(HttpExchange exchange, String form) throws IOException {
        StandInHttp.send(exchange, 200, "text/html; charset=utf-8", form.getBytes(StandardCharsets.UTF_8));
    }

    private static void unauthorized(HttpExchange exchange) throws IOException {
        error(exchange, 401, 32, "Could not authenticate you.");
    }

    private static void error(HttpExchange exchange, int status, int code, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(error);
        JsonObject body = new JsonObject();
        body.add("errors", errors);
        StandInHttp.sendJson(exchange, status, body);
    }
}
