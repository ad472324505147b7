/*
 * Static client for the app's web API and download host. It covers sign-up and sign-in with
 * Facebook or Twitter credentials, exchanging those credentials for API keys, uploading and
 * posting spherical photos, fetching the news feed and downloading firmware. Most calls build an
 * HttpsURLConnection either through httpConnect or with the same steps written inline, check the
 * status code, parse the JSON body with the shared GSON instance, and send any unexpected status
 * through throwThetaApiException. getUserSession yields the session id and nonce that signIn and
 * getAccessToken take. initiateSphericalphotoUpload yields the edit URL that
 * completeSphericalphotoUpload calls, and the sphere id that call returns feeds createPost. Each
 * method opens and disconnects its own connection, and no mutable state is shared between calls.
 */
package com.galvitro.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.galvitro.R;
import com.galvitro.ThetaApplication;
import com.galvitro.ThetaBaseActivity;
import com.galvitro.api.entity.AccessTokenInCredential;
import com.galvitro.api.entity.CreatePostResult;
import com.galvitro.api.entity.Credentials;
import com.galvitro.api.entity.EditMedia;
import com.galvitro.api.entity.InitiateSphericalphotoUploadResult;
import com.galvitro.api.entity.PostUsersBody;
import com.galvitro.api.entity.UserSession;
import com.galvitro.api.util.Signature;
import com.galvitro.api.util.TwitterUtil;
import com.galvitro.entity.News;
import com.galvitro.lib.eventlistener.FirmProgressListener;
import com.galvitro.lib.http.reference.FirmWareCancel;
import com.galvitro.util.RSSUtil;
import com.galvitro.util.WifiController;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.KeyException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.xmlpull.v1.XmlPullParserException;

import twitter4j.auth.AccessToken;

/**
 * Every member is static and the class keeps no instance state. Only news, which writes
 * SharedPreferences, and request, which writes a private file, leave effects beyond the network
 * exchange.
 */
public class ThetaApiConnector {

    /**
     * Public value that callers can pass as the with argument of signIn or createPost.
     */
    public static final String WITH_FACEBOOK = "facebook";

    private static final String TAG = ThetaApiConnector.class.getSimpleName();

    // API hosts whose server certificates are not validated
    private static final List<String> API_HOST_INTEGRATION = Collections
            .singletonList("api.integration.example");

    /**
     * Immutable empty map used by the two-argument newAPIConnection, so the header loop in
     * httpConnect adds nothing.
     */
    private static final Map<String, String> EMPTY_HEADERS = Collections.emptyMap();

    private static final String HEADER_HOST = "Host";

    private static final String HEADER_CONTENT_TYPE = "Content-Type";

    private static final String HEADER_AUTHORIZATION = "Authorization";

    private static final String HEADER_USER_AGENT = "User-Agent";

    private static final String HEADER_ACCEPT = "Accept";

    /**
     * Despite the HEADER_ prefix, this is the value sent under the X-Auth-Service-Provider header
     * by the Twitter variants of signUp and postAccessToken.
     */
    private static final String HEADER_X_AUTH_SERVICE_PROVIDER = "http://twitter.com/";

    /**
     * System property key read by inputStreamToString to append the platform line separator after
     * each line it reads.
     */
    private static final String PROPERTY_LINE_SEPARATOR = "line.separator";

    private static final String HEADERVALUE_CONTENT_TYPE_JSON_UTF8 = "application/json; charset=utf-8";

    /**
     * The %s receives the Facebook access token, so a token abc becomes "OAuthToken facebook:abc"
     * in signUp(String, String) and postAccessToken(String).
     */
    private static final String HEADERVALUE_FACEBOOK_ACCESS_TOKEN_AUTHORIZATION_FORMAT = "OAuthToken facebook:%s";

    private static final String URI_SIGN_UP = "/users";

    private static final String URI_SIGN_IN = "/sign_in";

    private static final String URI_USER_SESSION = "/user/session";

    private static final String URI_ACCESS_TOKEN = "/access_token";

    private static final String URI_SPHERICALPHOTOS = "/sphericalphotos";

    private static final String URI_POSTS = "/posts";

    /**
     * Query parameters of the web sign-in page opened by signIn; PARAM_WITH is also the optional
     * query parameter of createPost.
     */
    private static final String PARAM_SESSION_ID = "session_id";

    private static final String PARAM_WITH = "with";

    private static final String PARAM_CALLBACK_URL = "callback_url";

    private static final String PARAM_TWITTER_LOGIN_BUTTON_URL = "twitter_login_button_url";

    private static final String HEADERVALUE_ACCEPT_APPLICATION_JSON = "application/json";

    private static final String BODY_FIELD_SOURCE = "source";

    private static final String BODY_FIELD_NONCE = "nonce";

    private static final String BODY_FIELD_ACCESS_KEY_ID = "access_key_id";

    private static final String BODY_FIELD_SECRET_ACCESS_KEY = "secret_access_key";

    private static final String BODY_FIELD_SESSION_TOKEN = "session_token";

    private static final String BODY_FIELD_EXPIRATION = "expiration";

    private static final String BODY_FIELD_URI = "uri";

    private static final String BODY_FIELD_REQUIRED = "required";

    private static final String BODY_FIELD_EDIT = "edit";

    private static final String BODY_FIELD_CREDENTIALS = "credentials";

    private static final String BODY_FIELD_EDIT_MEDIA = "edit-media";

    private static final String BODY_FIELD_EQUIRECTANGULAR = "equirectangular";

    private static final String BODY_FIELD_METADATA = "metadata";

    private static final String BODY_FIELD_SPHERE_ID = "sphere_id";

    /**
     * throwThetaApiException reads error bodies shaped as {"error": {"code": ...}} using these two
     * keys.
     */
    private static final String BODY_FIELD_ERROR = "error";

    private static final String BODY_FIELD_CODE = "code";

    private static final String BODY_FIELD_ID = "id";

    private static final String BODY_FIELD_NOTE = "note";

    private static final String BODY_FIELD_PRIVACY = "privacy";

    private static final String BODY_FIELD_SPHERE_URI = "sphere_uri";

    private static final String BODY_FIELD_EXPIRES_DATE = "expires_date";

    private static final String BODY_FIELD_SESSION_ID = "session_id";

    private static final String BODY_FIELD_THUMBNAIL_URI = "thumbnail_uri";

    /**
     * setUserAgent appends the installed app's versionName to this prefix.
     */
    private static final String HEADERVALUE_USER_AGENT = "THETA for Android ";

    /**
     * Used only by newAPIConnection; the other API calls take their scheme from the
     * server_protocol resource.
     */
    private static final String URI_API_SCHEME = "https";

    private static final String METHOD_POST = "POST";

    private static final String METHOD_GET = "GET";

    private static final String METHOD_PUT = "PUT";

    /**
     * Shared by every call. The naming policy maps camelCase fields to snake_case JSON keys, so a
     * field accessKeyId reads and writes access_key_id.
     */
    private static final Gson GSON = new GsonBuilder().setFieldNamingPolicy(
            FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    private static final String CHARSET_UTF8 = "UTF-8";

    /**
     * Joins the protocol and host resources with no separator, and callers append paths that start
     * with "/", so the protocol resource must end in a form that new URL accepts, such as a scheme
     * followed by "://".
     */
    private static String getApiUrl() {
        ThetaApplication app = ThetaApplication.getInstance();
        return app.getString(R.string.server_protocol) + app.getString(R.string.server_apihost);
    }

    /**
     * Same joining rule as getApiUrl, but for the web host used by the sign-in page, the news feed
     * and firmware downloads.
     */
    private static String getWebUrl() {
        ThetaApplication app = ThetaApplication.getInstance();
        return app.getString(R.string.server_protocol) + app.getString(R.string.server_webhost);
    }

    /**
     * Registers a user with a Facebook token by POSTing a PostUsersBody JSON to /users. The body
     * holds the name, the default locale string (such as en_US) and the default time-zone id. A
     * 200 or a 201 counts as success and nothing is returned. TLS setup failures become
     * RuntimeException, while I/O failures become ThetaApiException.
     */
    public static void signUp(String accessToken, String name) throws ThetaApiException {

        HttpsURLConnection conn = null;
        Map<String, String> header = new HashMap<String, String>();

        try {

            URL url = new URL(getApiUrl() + URI_SIGN_UP);
            header.put(HEADER_HOST, url.getHost());
            header.put(HEADER_CONTENT_TYPE, HEADERVALUE_CONTENT_TYPE_JSON_UTF8);
            header.put(HEADER_AUTHORIZATION, String.format(
                    HEADERVALUE_FACEBOOK_ACCESS_TOKEN_AUTHORIZATION_FORMAT, accessToken));

            conn = httpConnect(METHOD_POST, header, url);

            String bodyData = GSON.toJson(new PostUsersBody(name, Locale.getDefault().toString(),
                    TimeZone.getDefault().getID()));

            // setDoOutput has to be set before connect. The body is written after connecting and
            // the stream is closed before getResponseCode, which finishes the request and reads
            // the status.
            conn.setDoOutput(true);
            conn.connect();

            PrintStream ps = new PrintStream(conn.getOutputStream());
            ps.print(bodyData);
            ps.close();

            int status = conn.getResponseCode();

            if (HttpURLConnection.HTTP_OK != status && HttpURLConnection.HTTP_CREATED != status) {
                throwThetaApiException(status, conn.getErrorStream());
            }

        } catch (KeyManagementException e) {
            throw new RuntimeException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (ThetaApiException e) {
            throw e;
        } catch (IOException e) {
            throw new ThetaApiException(e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Twitter variant of signUp, with the same body, URL and success rule. The identity is given
     * through OAuth Echo headers instead of Authorization: a header built from the app's consumer
     * key and secret resources and the user's token and token secret goes in
     * X-Verify-Credentials-Authorization, next to the provider URL.
     */
    public static void signUp(AccessToken accessToken, String name) throws ThetaApiException {

        HttpsURLConnection conn = null;
        Map<String, String> header = new HashMap<String, String>();

        try {

            URL url = new URL(getApiUrl() + URI_SIGN_UP);
            header.put(HEADER_HOST, url.getHost());
            header.put(HEADER_CONTENT_TYPE, HEADERVALUE_CONTENT_TYPE_JSON_UTF8);

            header.put("X-Auth-Service-Provider", HEADER_X_AUTH_SERVICE_PROVIDER);
            ThetaApplication application = ThetaApplication.getInstance();
            String oauthEchoHeader = TwitterUtil.createOAuthEchoHeader(
                    application.getString(R.string.twitter_consumer_key),
                    application.getString(R.string.twitter_consumer_secret), accessToken.getToken(),
                    accessToken.getTokenSecret());
            header.put("X-Verify-Credentials-Authorization", oauthEchoHeader);

            conn = httpConnect(METHOD_POST, header, url);

            String bodyData = GSON.toJson(new PostUsersBody(name, Locale.getDefault().toString(),
                    TimeZone.getDefault().getID()));

            conn.setDoOutput(true);
            conn.connect();

            PrintStream ps = new PrintStream(conn.getOutputStream());
            ps.print(bodyData);
            ps.close();

            int status = conn.getResponseCode();

            if (HttpURLConnection.HTTP_OK != status && HttpURLConnection.HTTP_CREATED != status) {
                throwThetaApiException(status, conn.getErrorStream());
            }

        } catch (KeyManagementException e) {
            throw new RuntimeException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (ThetaApiException e) {
            throw e;
        } catch (IOException e) {
            throw new ThetaApiException(e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }


    /**
     * GETs /user/session with no Authorization header and requires a 200. It returns the
     * session_id and nonce from the JSON body. If either key is missing, or the body is empty, a
     * NullPointerException escapes instead of a ThetaApiException.
     */
    public static UserSession getUserSession() throws ThetaApiException {

        HttpsURLConnection conn = null;

        try {

            URL url = new URL(getApiUrl() + URI_USER_SESSION);

            // Follows the same steps as httpConnect written inline, so it applies the same
            // certificate rule and User-Agent before the Host header.
            conn = (HttpsURLConnection)url.openConnection();

            if(willIgnoreValidateCertification()) {
                ignoreValidateCertification(conn);
            }

            conn.setRequestMethod(METHOD_GET);
            setUserAgent(conn);
            conn.setRequestProperty(HEADER_HOST, url.getHost());

            conn.connect();

            int status = conn.getResponseCode();

            if (HttpURLConnection.HTTP_OK != status) {
                throwThetaApiException(status, conn.getErrorStream());
            }

            JsonObject response = GSON.fromJson(new InputStreamReader(conn.getInputStream()),
                    JsonObject.class);

            UserSession userSession = new UserSession();
            userSession.setSessionId(response.get(BODY_FIELD_SESSION_ID).getAsString());
            userSession.setNonce(response.get(BODY_FIELD_NONCE).getAsString());

            return userSession;

        } catch (MalformedURLException e) {
            throw new ThetaApiException(e);
        } catch (IOException e) {
            throw new ThetaApiException(e);
        } catch (KeyManagementException e) {
            throw new ThetaApiException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new ThetaApiException(e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Makes no network call. It builds the web sign-in URL with its query and opens it through
     * ACTION_VIEW so that another app, such as a browser, handles the login. No
     * FLAG_ACTIVITY_NEW_TASK is added, so context should be an Activity for startActivity to
     * succeed.
     */
    public static void signIn(Context context, String sessionId, String with, String callbackUrl,
            String twitterLoginButtonUrl) throws ThetaApiException {

        try{

            Map<String, String> params = new HashMap<String, String>();
            params.put(PARAM_SESSION_ID, sessionId);
            params.put(PARAM_WITH, with);
            params.put(PARAM_CALLBACK_URL, callbackUrl);
            // The other three parameters are always added, even when null; generateUrl writes a
            // null value as the text null.
            if(twitterLoginButtonUrl != null) {
                params.put(PARAM_TWITTER_LOGIN_BUTTON_URL, twitterLoginButtonUrl);
            }

            // Values are URL-encoded one by one, but "?", "=" and "&" stay literal because
            // encodeParams is false. For example, session_id "a b" becomes session_id=a+b. The
            // order of the parameters follows HashMap iteration.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(generateUrl(getWebUrl() + URI_SIGN_IN,
                    params, false)));
            context.startActivity(intent);

        } catch (UnsupportedEncodingException e) {
            throw new ThetaApiException(e);
        }
    }

    /**
     * GETs /access_token and requires a 200. Authorization is "APE sessionId:signature", where
     * Signature.generate uses the nonce from getUserSession as its key over the method, host and
     * path, with no parameters. The JSON body is mapped straight onto AccessToken through the
     * snake_case naming policy.
     */
    public static com.galvitro.api.entity.AccessToken getAccessToken(String sessionId, String nonce)
            throws ThetaApiException {

        HttpsURLConnection conn = null;

        try {

            Map<String, String> header = new HashMap<String, String>();

            URL url = new URL(getApiUrl()
                    + URI_ACCESS_TOKEN);
            header.put(HEADER_HOST, url.getHost());
            // The signature is computed before the connection exists, so METHOD_GET here must
            // match the method passed to httpConnect below. Otherwise the signed and sent methods
            // would differ.
            header.put(HEADER_AUTHORIZATION, generateAuthorizationValue(sessionId,
                    Signature.generate(nonce, METHOD_GET, url.getHost(), url.getPath(), null)));

            conn = httpConnect(METHOD_GET, header, url);

            conn.connect();

            int status = conn.getResponseCode();

            if (HttpURLConnection.HTTP_OK != status) {
                throwThetaApiException(status, conn.getErrorStream());
            }

            com.galvitro.api.entity.AccessToken accessToken = GSON.fromJson(new InputStreamReader(conn.getInputStream()),
                    com.galvitro.api.entity.AccessToken.class);
            return accessToken;

        } catch (MalformedURLException e) {
            throw new ThetaApiException(e);
        } catch (IOException e) {
            throw new ThetaApiException(e);
        } catch (KeyManagementException e) {
            throw new ThetaApiException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new ThetaApiException(e);
        } catch (InvalidKeyException e) {
            throw new ThetaApiException(e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Opens the connection, applies the certificate rule, and sets the method, the User-Agent and
     * each header in the map. It does not connect, so callers can still call setDoOutput or add
     * properties. The URL must be https, because an http URL would fail the cast with
     * ClassCastException.
     */
    private static HttpsURLConnection httpConnect(String method, Map<String, String> header, URL url)
            throws IOException,
            ThetaApiException, NoSuchAlgorithmException, KeyManagementException, ProtocolException {

        HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();

        if(willIgnoreValidateCertification()) {
            ignoreValidateCertification(conn);
        }

        conn.setRequestMethod(method);
        setUserAgent(conn);

        for(String key : header.keySet()) {
            conn.setRequestProperty(key, header.get(key));
        }

        return conn;
    }

    /**
     * Exchanges a Facebook token for API keys with a body-less POST to /access_token. A 200 or 201
     * returns an AccessToken. A 403 returns null, so callers must check for null. Any other status
     * throws ThetaApiException.
     */
    public static com.galvitro.api.entity.AccessToken postAccessToken(String accessToken)
            throws ThetaApiException {

        HttpURLConnection conn = null;

        try {

            Map<String, String> header = new HashMap<String, String>();
            URL url;
            // The base URL comes from app resources, so a malformed one is treated as a
            // programming error and wrapped in RuntimeException.
            try {
                url = new URL(getApiUrl() + URI_ACCESS_TOKEN);
            } catch (MalformedURLException e) {
                throw new RuntimeException(e);
            }
            header.put(HEADER_HOST, url.getHost());
            header.put(HEADER_AUTHORIZATION, String.format(
                    HEADERVALUE_FACEBOOK_ACCESS_TOKEN_AUTHORIZATION_FORMAT, accessToken));

            conn = httpConnect(METHOD_POST, header, url);

            conn.connect();

            int status = conn.getResponseCode();

            // 403 is not an error; no token is returned then
            com.galvitro.api.entity.AccessToken theta360AccessToken = null;
            if (HttpURLConnection.HTTP_OK != status
                    && HttpURLConnection.HTTP_CREATED != status
                    && HttpURLConnection.HTTP_FORBIDDEN != status) {
                throwThetaApiException(status, conn.getErrorStream());
            } else if (HttpURLConnection.HTTP_OK == status
                    || HttpURLConnection.HTTP_CREATED == status) {

                // The body is read as a whole UTF-8 string and then parsed. The Twitter overload
                // parses the stream directly, which gives the same result for valid JSON.
                String jsonStr = inputStreamToString(conn.getInputStream(), CHARSET_UTF8);

                theta360AccessToken = new com.galvitro.api.entity.AccessToken();
                // Only the access key id, secret access key, expiry date and user are copied
                // across; any other field in the response is dropped.
                AccessTokenInCredential postAccessToken = GSON.fromJson(jsonStr,
                        AccessTokenInCredential.class);

                theta360AccessToken.setAccessKeyId(postAccessToken.getAccessKeyId());
                theta360AccessToken.setSecretAccessKey(postAccessToken.getSecretAccessKey());
                theta360AccessToken.setExpiresDate(postAccessToken.getExpiresDate());
                theta360AccessToken.setUser(postAccessToken.getUser());
            }

            return theta360AccessToken;

        } catch (KeyManagementException e) {
            throw new RuntimeException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (ThetaApiException e) {
            throw e;
        } catch (IOException e) {
            throw new ThetaApiException(e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Twitter variant of postAccessToken. It has the same status rules and returns null on 403,
     * but sends OAuth Echo headers instead of Authorization. The echo header is built before the
     * URL, so a missing resource fails before any network work.
     */
    public static com.galvitro.api.entity.AccessToken postAccessToken(AccessToken accessToken)
            throws ThetaApiException {

        HttpURLConnection conn = null;

        try {
            ThetaApplication application = ThetaApplication.getInstance();
            String oauthEchoHeader = TwitterUtil.createOAuthEchoHeader(
                    application.getString(R.string.twitter_consumer_key),
                    application.getString(R.string.twitter_consumer_secret), accessToken.getToken(),
                    accessToken.getTokenSecret());

            Map<String, String> header = new HashMap<String, String>();
            URL url;
            try {
                url = new URL(getApiUrl() + URI_ACCESS_TOKEN);
            } catch (MalformedURLException e) {
                throw new RuntimeException(e);
            }
            header.put(HEADER_HOST, url.getHost());
            header.put("X-Auth-Service-Provider", HEADER_X_AUTH_SERVICE_PROVIDER);
            header.put("X-Verify-Credentials-Authorization", oauthEchoHeader);

            conn = httpConnect(METHOD_POST, header, url);

            conn.connect();

            int status = conn.getResponseCode();

            // 403 is not an error; no token is returned then
            com.galvitro.api.entity.AccessToken theta360AccessToken = null;
            if (HttpURLConnection.HTTP_OK != status
                    && HttpURLConnection.HTTP_CREATED != status
                    && HttpURLConnection.HTTP_FORBIDDEN != status) {
                throwThetaApiException(status, conn.getErrorStream());
            } else if (HttpURLConnection.HTTP_OK == status
                    || HttpURLConnection.HTTP_CREATED == status) {

                theta360AccessToken = new com.galvitro.api.entity.AccessToken();
                AccessTokenInCredential postAccessToken = GSON.fromJson(
                        new InputStreamReader(conn.getInputStream()), AccessTokenInCredential.class);

                theta360AccessToken.setAccessKeyId(postAccessToken.getAccessKeyId());
                theta360AccessToken.setSecretAccessKey(postAccessToken.getSecretAccessKey());
                theta360AccessToken.setExpiresDate(postAccessToken.getExpiresDate());
                theta360AccessToken.setUser(postAccessToken.getUser());
            }

            return theta360AccessToken;

        } catch (KeyManagementException e) {
            throw new RuntimeException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (ThetaApiException e) {
            throw e;
        } catch (IOException e) {
            throw new ThetaApiException(e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Starts an upload with a POST to /sphericalphotos, signed with secretAccessKey, and requires
     * exactly 201, so even a 200 is thrown as an error. It reads temporary credentials, the
     * equirectangular and metadata targets (each a uri plus a required flag), and the edit URL.
     * Any missing key raises NullPointerException. The result is returned after finally, so the
     * connection is already disconnected once parsing is done.
     */
    public static InitiateSphericalphotoUploadResult initiateSphericalphotoUpload(String accessKeyId,
            String secretAccessKey) throws ThetaApiException {

        InitiateSphericalphotoUploadResult result;
        HttpsURLConnection conn = null;

        try {

            URL url = new URL(getApiUrl() + URI_SPHERICALPHOTOS);

            conn = (HttpsURLConnection)url.openConnection();

            if(willIgnoreValidateCertification()) {
                ignoreValidateCertification(conn);
            }

            conn.setRequestMethod(METHOD_POST);
            setUserAgent(conn);
            conn.setRequestProperty(HEADER_HOST, url.getHost());
            // The method is read back from the connection after setRequestMethod, so the signed
            // method always matches the method sent. Only the host and path are signed, not the
            // query.
            conn.setRequestProperty(HEADER_AUTHORIZATION, generateAuthorizationValue(accessKeyId,
                    Signature.generate(secretAccessKey, conn.getRequestMethod(), url.getHost(),
                            url.getPath(),  null)));
            conn.setRequestProperty(HEADER_ACCEPT, HEADERVALUE_ACCEPT_APPLICATION_JSON);

            conn.connect();

            int status = conn.getResponseCode();

            if (HttpURLConnection.HTTP_CREATED != status) {
                throwThetaApiException(status, conn.getErrorStream());
            }

            result = new InitiateSphericalphotoUploadResult();
            JsonObject response = GSON.fromJson(new InputStreamReader(conn.getInputStream()),
                    JsonObject.class);

            JsonObject responsedCredential = response.getAsJsonObject(BODY_FIELD_CREDENTIALS);
            Credentials credentials = new Credentials();
            credentials.setAccessKeyId(responsedCredential.get(BODY_FIELD_ACCESS_KEY_ID)
                    .getAsString());
            credentials.setSecretAccessKey(responsedCredential.get(BODY_FIELD_SECRET_ACCESS_KEY)
                    .getAsString());
            credentials.setSessionToken(responsedCredential.get(BODY_FIELD_SESSION_TOKEN)
                    .getAsString());
            credentials.setExpiration(responsedCredential.get(BODY_FIELD_EXPIRATION).getAsString());
            // expiration is kept as a string, while expires_date is read as a long number.
            credentials
                    .setExpiresDate(responsedCredential.get(BODY_FIELD_EXPIRES_DATE).getAsLong());

            JsonObject responsedEditMedia = response.getAsJsonObject(BODY_FIELD_EDIT_MEDIA);
            EditMedia equirectangular = new EditMedia();
            equirectangular
                    .setUri(responsedEditMedia.getAsJsonObject(BODY_FIELD_EQUIRECTANGULAR).get(
                            BODY_FIELD_URI).getAsString());
            equirectangular.setRequired(responsedEditMedia.getAsJsonObject(BODY_FIELD_EQUIRECTANGULAR).get(
                    BODY_FIELD_REQUIRED).getAsBoolean());
            EditMedia metadata = new EditMedia();
            metadata.setUri(responsedEditMedia.getAsJsonObject(BODY_FIELD_METADATA).get(BODY_FIELD_URI)
                    .getAsString());
            metadata.setRequired(responsedEditMedia.getAsJsonObject(BODY_FIELD_METADATA).get(
                    BODY_FIELD_REQUIRED).getAsBoolean());
            // Absolute URL that completeSphericalphotoUpload later PUTs to.
            String edit = response.get(BODY_FIELD_EDIT).getAsString();

            result.setCredentials(credentials);
            result.setEquirectangular(equirectangular);
            result.setMetadata(metadata);
            result.setEdit(edit);

        } catch (IOException e) {
            throw new ThetaApiException(e);
        } catch (KeyException e) {
            throw new ThetaApiException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new ThetaApiException(e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return result;
    }

    /**
     * Finishes an upload with a body-less PUT to the edit URL from initiateSphericalphotoUpload,
     * signed over that URL's host and path. It requires a 200 and returns the sphere_id string
     * that createPost takes. The edit URL must be https for the cast to succeed.
     */
    public static String completeSphericalphotoUpload(String edit, String accessKeyId,
            String secretAccessKey) throws ThetaApiException {

        HttpsURLConnection conn = null;

        try {

            URL url = new URL(edit);

            conn = (HttpsURLConnection)url.openConnection();

            if(willIgnoreValidateCertification()) {
                ignoreValidateCertification(conn);
            }

            conn.setRequestMethod(METHOD_PUT);
            setUserAgent(conn);
            conn.setRequestProperty(HEADER_HOST, url.getHost());
            conn.setRequestProperty(HEADER_AUTHORIZATION, generateAuthorizationValue(accessKeyId,
                    Signature.generate(secretAccessKey, conn.getRequestMethod(), url.getHost(),
                            url.getPath(), null)));

            conn.connect();

            int status = conn.getResponseCode();

            if (HttpURLConnection.HTTP_OK != status) {
                throwThetaApiException(status, conn.getErrorStream());
            }

            JsonObject response = GSON.fromJson(new InputStreamReader(conn.getInputStream()),
                    JsonObject.class);

            return response.get(BODY_FIELD_SPHERE_ID).getAsString();

        } catch (IOException e) {
            throw new ThetaApiException(e);
        } catch (KeyException e) {
            throw new ThetaApiException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new ThetaApiException(e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Publishes a sphere with a POST to /posts and a JSON body of sphere_id, note and privacy, and
     * accepts 200 or 201. The params map is also passed to Signature.generate, so the optional
     * with parameter is part of the signed data. Because Gson drops null properties when
     * serializing, a null note or privacy is left out of the body. The result needs id, note,
     * privacy, sphere_uri and thumbnail_uri in the response.
     */
    public static CreatePostResult createPost(String with, String sphereId, String note,
            String privacy, String accessKeyId, String secretAccessKey) throws ThetaApiException {

        HttpsURLConnection conn = null;

        try {

            Map<String, String> params = new HashMap<String, String>();
            if (with != null && !with.isEmpty()) {
                params.put(PARAM_WITH, with);
            }
            // A with value of twitter gives .../posts?with=twitter. A null or empty with leaves
            // the map empty, and the URL is plain .../posts.
            URL url = new URL(generateUrl(getApiUrl() + URI_POSTS, params, false));

            conn = (HttpsURLConnection)url.openConnection();

            if(willIgnoreValidateCertification()) {
                ignoreValidateCertification(conn);
            }

            conn.setRequestMethod(METHOD_POST);
            setUserAgent(conn);
            conn.setRequestProperty(HEADER_HOST, url.getHost());
            conn.setRequestProperty(HEADER_AUTHORIZATION, generateAuthorizationValue(accessKeyId,
                    Signature.generate(secretAccessKey, conn.getRequestMethod(), url.getHost(),
                            url.getPath(), params)));
            conn.setRequestProperty(HEADER_CONTENT_TYPE, HEADERVALUE_CONTENT_TYPE_JSON_UTF8);

            conn.setDoOutput(true);
            conn.connect();

            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty(BODY_FIELD_SPHERE_ID, sphereId);
            jsonObject.addProperty(BODY_FIELD_NOTE, note);
            jsonObject.addProperty(BODY_FIELD_PRIVACY, privacy);
            String json = GSON.toJson(jsonObject);

            // The writer is flushed and closed before getResponseCode so that the whole body is
            // sent before the status is read.
            OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());
            out.write(json);
            out.flush();
            out.close();

            int status = conn.getResponseCode();

            if (HttpURLConnection.HTTP_OK != status && HttpURLConnection.HTTP_CREATED != status) {
                throwThetaApiException(status, conn.getErrorStream());
            }

            JsonObject response = GSON.fromJson(new InputStreamReader(conn.getInputStream()),
                    JsonObject.class);

            CreatePostResult createPostResult = new CreatePostResult();
            createPostResult.setId(response.get(BODY_FIELD_ID).getAsLong());
            createPostResult.setNote(response.get(BODY_FIELD_NOTE).getAsString());
            createPostResult.setPrivacy(response.get(BODY_FIELD_PRIVACY).getAsString());
            createPostResult.setSphereUri(response.get(BODY_FIELD_SPHERE_URI).getAsString());
            createPostResult.setThumbnailUri(response.get(BODY_FIELD_THUMBNAIL_URI).getAsString());
            return createPostResult;

        } catch (IOException e) {
            throw new ThetaApiException(e);
        } catch (KeyException e) {
            throw new ThetaApiException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new ThetaApiException(e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Appends "?k1=v1&k2=v2" to path, encoding each value as UTF-8 but never the keys. A null or
     * empty map returns path unchanged. A null value is written as k=null. With encodeParams true,
     * the built query is encoded a second time, so "?a=b" becomes "%3Fa%3Db".
     */
    public static String generateUrl(String path, Map<String, String> params, boolean encodeParams)
            throws UnsupportedEncodingException {

        String url = path;

        if (params != null && !params.isEmpty()) {
            String paramStr = "?";
            for (Iterator<String> iterator = params.keySet().iterator(); iterator.hasNext();) {
                String paramKey = iterator.next();
                paramStr += paramKey
                        + "="
                        + (params.get(paramKey) == null ? null : URLEncoder.encode(
                                params.get(paramKey), CHARSET_UTF8));
                if (iterator.hasNext()) {
                    paramStr += "&";
                }
            }

            if (encodeParams) {
                url += URLEncoder.encode(paramStr, CHARSET_UTF8);
            } else {
                url += paramStr;
            }
        }

        return url;
    }

    /**
     * Fetches the RSS news from the web host and requires a 200. It fails with an empty
     * IOException, before any network work, while the device is on the camera's network. Unlike
     * the API calls it sets no User-Agent. The raw feed is cached only after RSSUtil parses it, so
     * a failed parse leaves the earlier cache in place. commit writes synchronously on the calling
     * thread.
     */
    public static List<News> news(Context context) throws ThetaApiException {

        HttpsURLConnection conn = null;

        // No news while connected to the camera's network
        if (WifiController.isConnectedToOsc(context)) {
            throw new ThetaApiException(new IOException());
        }

        try {

            URL url = new URL(getWebUrl() + context.getString(R.string.uri_theta_news));

            conn = (HttpsURLConnection) url.openConnection();

            if(willIgnoreValidateCertification()) {
                ignoreValidateCertification(conn);
            }

            conn.setRequestMethod("GET");
            conn.setRequestProperty("Host", url.getHost());

            conn.connect();

            int status = conn.getResponseCode();

            if (HttpsURLConnection.HTTP_OK != status) {
                throwThetaApiException(status, conn.getErrorStream());
            }

            String rss = inputStreamToString(conn.getInputStream(), CHARSET_UTF8);

            List<News> newsList = RSSUtil.parseRssNews(context, rss);

            // use SharedPreferences
            SharedPreferences preferences = context.getSharedPreferences(
                    "RICOH_THETA", Context.MODE_PRIVATE);

            // It saves
            SharedPreferences.Editor e = preferences.edit();
            e.putString(ThetaBaseActivity.getsharedPreferenceKeyNewsRss(), rss);

            e.commit();

            return newsList;

        } catch (IOException e) {
            throw new ThetaApiException(e);
        } catch (XmlPullParserException e) {
            throw new ThetaApiException(e);
        } catch (KeyManagementException e) {
            throw new ThetaApiException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new ThetaApiException(e);
        } catch (ParseException e) {
            throw new ThetaApiException(e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * GETs movieFile, a path on the API host over https, and returns the source field of the JSON.
     * newAPIConnection throws instead of returning null, so finally can disconnect without a null
     * check.
     */
    public static String getSharedMovieSource(String movieFile)
            throws ThetaApiException {

        HttpURLConnection conn = newAPIConnection(METHOD_GET, movieFile);

        try {

            conn.connect();

            int status = conn.getResponseCode();

            if (HttpURLConnection.HTTP_OK != status) {
                throwThetaApiException(status, conn.getErrorStream());
            }

            JsonObject response = GSON.fromJson(new InputStreamReader(conn.getInputStream()),
                    JsonObject.class);

            return response.get(BODY_FIELD_SOURCE).getAsString();

        } catch (IOException e) {
            throw new ThetaApiException(e);
        } finally {
            conn.disconnect();
        }
    }

    /**
     * For example, key id K1 and signature S gives "APE K1:S".
     */
    private static String generateAuthorizationValue(String accessKeyId, String signature) {
        return "APE " + accessKeyId + ":" + signature;
    }

    /**
     * Never returns normally, so callers treat the line after an if around it as the success path.
     * A null error stream gives a status-only exception, and so does a body that is empty, lacks
     * "error" or is not valid JSON. A body of {"error":{"code":"X"}} gives the status together
     * with code X.
     */
    private static void throwThetaApiException(int status, InputStream in) throws ThetaApiException {
        Log.d(TAG, "status : " + status);
        if (in == null) {
            throw new ThetaApiException(status);
        }
        try {
            JsonObject error = GSON.fromJson(new InputStreamReader(in), JsonObject.class);

            if (error != null && error.get(BODY_FIELD_ERROR) != null) {
                String code = error.getAsJsonObject(BODY_FIELD_ERROR).get(BODY_FIELD_CODE)
                        .getAsString();
                throw new ThetaApiException(status, code);
            } else {
                throw new ThetaApiException(status);
            }
        } catch (JsonSyntaxException e) {
            throw new ThetaApiException(status);
        }
    }

    /**
     * Reads the versionName of the app's own package. A NameNotFoundException for that lookup is
     * wrapped in ThetaApiException.
     */
    private static void setUserAgent(HttpsURLConnection conn) throws ThetaApiException {
        try {
            ThetaApplication app = ThetaApplication.getInstance();
            String version = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_META_DATA).versionName;

            conn.setRequestProperty(HEADER_USER_AGENT, HEADERVALUE_USER_AGENT + version);
        } catch (PackageManager.NameNotFoundException e) {
            throw new ThetaApiException(e);
        }

    }

    /**
     * True only when the server_apihost resource equals an entry of API_HOST_INTEGRATION. The API
     * host decides this even for requests to the web host, such as news.
     */
    private static boolean willIgnoreValidateCertification() throws ThetaApiException {
        return API_HOST_INTEGRATION.contains(ThetaApplication.getInstance().getString(R.string.server_apihost));
    }

    private static final String SECURITY_PROTOCOL = "TLS";

    /**
     * Builds a TLS context whose trust manager accepts any certificate chain, plus a hostname
     * verifier that accepts any host. Both are set only on the given connection, so every other
     * connection keeps the platform defaults.
     */
    private static void ignoreValidateCertification(HttpsURLConnection httpsURLConnection)
            throws NoSuchAlgorithmException, KeyManagementException {
        KeyManager[] km = null;
        TrustManager[] tm = { new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType)
                    throws CertificateException {
            }

            public void checkServerTrusted(X509Certificate[] cert, String s)
                    throws CertificateException {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }
        } };

        SSLContext sslcontext = SSLContext.getInstance(SECURITY_PROTOCOL);
        sslcontext.init(km, tm, new SecureRandom());
        httpsURLConnection.setSSLSocketFactory(sslcontext.getSocketFactory());
        httpsURLConnection.setHostnameVerifier(new HostnameVerifier() {
            public boolean verify(String hostname, SSLSession session) {
                return true;
            }
        });
    }

    /**
     * Reads the stream line by line and appends the platform separator after every line, including
     * the last. Lines a and b therefore give a, separator, b, separator, and CRLF endings become
     * that separator.
     */
    private static String inputStreamToString(InputStream in, String charset) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, charset));
        StringBuilder sb = new StringBuilder();
        for (;;) {
            String line = reader.readLine();
            if (line == null) {
                break;
            }

            sb.append(line);
            sb.append(System.getProperty(PROPERTY_LINE_SEPARATOR));
        }
        return sb.toString();
    }

    /**
     * Convenience overload for requests that need no extra headers.
     */
    private static HttpsURLConnection newAPIConnection(String method,
            String file) throws ThetaApiException {

        return newAPIConnection(method, file, EMPTY_HEADERS);
    }

    private static HttpsURLConnection newAPIConnection(String method,
            String file, Map<String, String> headers) throws ThetaApiException {

        try {
            ThetaApplication app = ThetaApplication.getInstance();
            URL url = new URL(URI_API_SCHEME, app.getString(R.string.server_apihost), file);

            HttpsURLConnection conn = httpConnect(method ,headers, url);

            conn.setRequestProperty("Host", url.getHost());
            return conn;

        } catch (MalformedURLException e) {
            throw new ThetaApiException(e);
        } catch (IOException e) {
            throw new ThetaApiException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new ThetaApiException(e);
        } catch (KeyManagementException e) {
            throw new ThetaApiException(e);
        }
    }

    /**
     * Firmware connections skip the certificate rule and the User-Agent. They follow redirects and
     * use 10-second connect and read timeouts. Like httpConnect, this does not connect.
     */
    private static HttpsURLConnection createHttpConnectionForFirmup(String method, URL url)
            throws IOException {
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setRequestMethod(method);
        conn.setInstanceFollowRedirects(true);
        conn.setReadTimeout(10000);
        conn.setConnectTimeout(10000);

        return conn;
    }

    /**
     * GETs the update JSON from the web host's firmware path, requires a 200, and returns the body
     * text without parsing it. UnknownHostException is a subclass of IOException and is caught
     * first, so it passes through unwrapped and callers can tell a failed name lookup from other
     * errors.
     */
    public static String getFirmwareUpdateJson(Context context) throws ThetaApiException, UnknownHostException {

        HttpsURLConnection conn = null;

        try {

            URL url = new URL(getWebUrl() + context.getString(R.string.server_download_firmware)
                    + context.getString(R.string.server_update_json));

            conn = createHttpConnectionForFirmup(METHOD_GET, url);

            conn.connect();
            int status = conn.getResponseCode();

            if (HttpsURLConnection.HTTP_OK != status) {
                throwThetaApiException(status, conn.getErrorStream());
            }

            return inputStreamToString(conn.getInputStream(), CHARSET_UTF8);

        } catch (UnknownHostException e) {
            throw e;
        } catch (IOException e) {
            throw new ThetaApiException(e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }


    /**
     * Streams uri into the app-private file filename in 4096-byte chunks. listener gets onStart
     * with the content length and then onProgress with the running byte total after each chunk.
     * The response status is not checked. A cancel ends the loop, returns normally and deletes the
     * partial file in finally. An IOException closes the streams, deletes the file and is
     * rethrown.
     */
    public static void request(Context context, String uri, String filename,
            FirmProgressListener listener, FirmWareCancel firmWareCancel) throws IOException {

        HttpURLConnection con = null;
        InputStream in = null;
        BufferedOutputStream bos = null;

        try {
            URL url = new URL(uri);
            con = createHttpConnectionForFirmup(METHOD_GET, url);

            con.connect();

            // getContentLength gives -1 when the length is unknown or exceeds the int range, and
            // onStart receives that value as is.
            int fileSize = con.getContentLength();
            int offset = 0;

            // --- Notify start
            listener.onStart(fileSize);

            // MODE_PRIVATE replaces any existing file of the same name.
            OutputStream os = context.openFileOutput(filename, Context.MODE_PRIVATE);
            bos = new BufferedOutputStream(os);
            in = con.getInputStream();

            byte[] input = new byte[4096];
            while (true) {

                final int read = in.read(input);
                // The cancel flag is checked after a read, so the chunk just read is discarded
                // when a cancel arrives.
                if (-1 == read || firmWareCancel.isCancelFlg()) {
                    break;
                }

                bos.write(input, 0, read);
                offset += read;
                // --- Notify progress
                listener.onProgress(offset);
            }

            bos.flush();

        } catch (IOException e) {
            // The streams are closed before deleteFile so the file is no longer held open. They
            // are set to null so that finally does not close them a second time.
            try {
                if (null != in) {
                    in.close();
                }
            } catch (IOException e2) {
                // 無視
            }
            in = null;

            try {
                if (null != bos) {
                    bos.close();
                }
            } catch (IOException e2) {
                // 無視
            }
            bos = null;

            // 途中でエラーなら保存ファイル削除
            context.deleteFile(filename);
            throw e;
        } finally {

            /* Close the session */
            try {
                if (null != in) {
                    in.close();
                }
            } catch (IOException e) {
                // 無視
            }
            in = null;

            try {
                if (null != bos) {
                    bos.close();
                }
            } catch (IOException e) {
                // 無視
            }
            bos = null;

            if (null != con) {
                con.disconnect();
            }
            con = null;

            // This runs on every exit path, so a cancel set before finally deletes the file even
            // if the download completed.
            if (firmWareCancel.isCancelFlg()) {
                // キャンセル時は途中経過削除
                context.deleteFile(filename);

            }
        }

    }

    /**
     * Builds the same base as getWebUrl plus the firmware path and firmPath. It issues a full GET
     * and returns Content-Length without reading the body, which gives -1 when the length is
     * unknown. The status is not checked.
     */
    public static int getFirmwareSize(Context context, String firmPath) throws ThetaApiException {
        String uri = new String(context.getString(R.string.server_protocol)
                + context.getString(R.string.server_webhost)
                + context.getString(R.string.server_download_firmware)) + firmPath;

        HttpURLConnection con = null;
        try {

            URL url = new URL(uri);

            con = createHttpConnectionForFirmup(METHOD_GET, url);
            con.connect();

            return con.getContentLength();

        } catch (IOException e) {
            throw new ThetaApiException(e);
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }
}
