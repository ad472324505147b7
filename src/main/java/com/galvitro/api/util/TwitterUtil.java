/*
 * Builds the Authorization header value for OAuth Echo with HMAC-SHA1, aimed at the Twitter
 * account verification endpoint. createOAuthEchoHeader fixes the method to GET and the URL to that
 * endpoint, then calls createAuthorizationValue. That method gathers the oauth parameters in a
 * sorted map, writes them into the header, builds the signature base string from the same map,
 * signs it through getSignature, and appends oauth_signature last. signatureEncode percent-encodes
 * every byte outside the unreserved set. Each call makes a fresh nonce and timestamp, so two
 * headers are never alike.
 */
package com.galvitro.api.util;

import android.annotation.SuppressLint;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import twitter4j.internal.http.BASE64Encoder;

public class TwitterUtil {

    /**
     * Url of confirm the authentication status
     */
    private static final String TWITTER_AUTHENTICATE_URL
            = "https://api.twitter.com/1.1/account/verify_credentials.json";

    /**
     * algorism of HmacSHA1
     */
    private static final String ALGOTITHM = "HmacSHA1";

    /**
     * signature Method of HMAC-SHA1
     */
    private static final String SIGNATURE_METHOD = "HMAC-SHA1";

    /**
     * characters which should not be encoded when encoded
     */
    private static final String UNRESERVEDCHARS
            = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-_.~";

    /**
     * Create key value to set the OAuth Echo header
     *
     * @param oAuthConsumerKey    Consumer key of Twitter app
     * @param oAuthConsumerSecret Consumer secret of Twitter app
     * @param token               Twitter user token
     * @param tokenSecret         Twitter user token secret
     * @param httpMethod          HTTP Method
     * @param twitterUrl          URL of after the end point Twitter(URL to confirm the
     *                            authentication status)
     * @return Value to assign to the header of OAuth Echo
     * @throws InvalidKeyException          InvalidKeyException
     * @throws NoSuchAlgorithmException     NoSuchAlgorithmException
     * @throws UnsupportedEncodingException UnsupportedEncodingException
     */
    public static String createAuthorizationValue(
            String oAuthConsumerKey,
            String oAuthConsumerSecret,
            String token,
            String tokenSecret,
            String httpMethod,
            String twitterUrl)
            throws InvalidKeyException, NoSuchAlgorithmException,
            UnsupportedEncodingException {

        // TreeMap keeps the keys in alphabetical order, which the signature base string needs and
        // which the header then follows: consumer_key, nonce, signature_method, timestamp, token,
        // version.
        SortedMap<String, String> oauthParametersMap = new TreeMap<String, String>();
        oauthParametersMap.put("oauth_consumer_key", oAuthConsumerKey);
        oauthParametersMap.put("oauth_nonce", UUID.randomUUID().toString());
        oauthParametersMap.put("oauth_signature_method", SIGNATURE_METHOD);
        // The timestamp is in whole seconds since the epoch.
        oauthParametersMap.put("oauth_timestamp",
                Long.toString(System.currentTimeMillis() / 1000));
        oauthParametersMap.put("oauth_version", "1.0");
        oauthParametersMap.put("oauth_token", token);

        StringBuilder headerValueBuilder = new StringBuilder();
        headerValueBuilder.append("OAuth ");
        // Each pair ends with a comma, and that comma separates the last one from the
        // oauth_signature appended below.
        for (Map.Entry<String, String> entry : oauthParametersMap.entrySet()) {
            headerValueBuilder.append(entry.getKey() + "=");
            headerValueBuilder.append("\"" + entry.getValue() + "\",");
        }

        StringBuilder requestParameter = new StringBuilder();
        for (Map.Entry<String, String> entry : oauthParametersMap.entrySet()) {
            requestParameter.append(entry.getKey());
            requestParameter.append("=");
            requestParameter.append(entry.getValue());
            // Every pair gets a trailing "&"; the substring below cuts off the last one.
            requestParameter.append("&");
        }

        // The base string is METHOD&encodedURL&encodedParams. The parameter string is encoded as a
        // whole, so its "=" and "&" become %3D and %26.
        String signatureBase = httpMethod + "&"
                + URLEncoder.encode(twitterUrl, "UTF-8") + "&"
                + signatureEncode(requestParameter.toString().substring(0,
                requestParameter.length() - 1));

        headerValueBuilder.append("oauth_signature=");
        // The HMAC key is the consumer secret and the token secret joined by "&".
        String signature = getSignature(signatureBase,
                oAuthConsumerSecret + "&" + tokenSecret);
        headerValueBuilder.append(
                "\"" + signature + "\"");

        return headerValueBuilder.toString();
    }


    private static String getSignature(String signatureBaseString,
                                       String oauthConsumerSecret)
            throws NoSuchAlgorithmException, InvalidKeyException,
            UnsupportedEncodingException {

        Mac mac;
        mac = Mac.getInstance(ALGOTITHM);
        Key key = new SecretKeySpec(oauthConsumerSecret.getBytes(),
                ALGOTITHM);
        mac.init(key);
        byte[] data = mac.doFinal(signatureBaseString.getBytes());
        // Base64 output can contain "+", "/" and "=", which are URL-encoded here before the value
        // is quoted into the header.
        return URLEncoder.encode(BASE64Encoder.encode(data),
                "UTF-8");
    }

    /**
     * The lint warning is silenced because toUpperCase is called without a Locale.
     */
    @SuppressLint("DefaultLocale")
    public final static String signatureEncode(String url) throws UnsupportedEncodingException {
        byte[] bytes = url.getBytes("UTF-8");
        StringBuffer buf = new StringBuffer();
        // Works over UTF-8 bytes rather than chars, so "é" (bytes C3 A9) becomes "%C3%A9".
        for (int i = 0, len = bytes.length; i < len; i++) {
            // A negative byte cast to char becomes a high value that is not in the unreserved set,
            // so it always takes the escape branch.
            char c = (char) bytes[i];
            int j = (int) bytes[i];
            if (UNRESERVEDCHARS.indexOf(c + "") >= 0) {
                buf.append(c + "");
            } else {
                // Java bytes are signed: adding 256 to a negative value gives its unsigned value,
                // so -61 becomes 195, written as "C3".
                if (j <= 0) {
                    j = j + 256;
                }
                String str = Integer.toHexString(j).toUpperCase();
                // Pads single hex digits, so a newline (0x0A) is written as "%0A" and not "%A".
                if (str.length() == 1) {
                    str = "0" + str;
                }
                buf.append("%" + str);
            }
        }
        return buf.toString();
    }

    public static String createOAuthEchoHeader(
            String oAuthConsumerKey,
            String oAuthConsumerSecret,
            String token,
            String tokenSecret) {
        String msg;
        try {
            msg = TwitterUtil.createAuthorizationValue(
                    oAuthConsumerKey
                    , oAuthConsumerSecret
                    , token
                    , tokenSecret
                    , "GET"
                    , TWITTER_AUTHENTICATE_URL);
        } catch (Exception e) {
            // The checked crypto and encoding exceptions are wrapped, so callers need no throws
            // clause.
            throw new RuntimeException(e);
        }
        return msg;
    }


}
