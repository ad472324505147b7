/*
 * Signs an HTTP request with HMAC-SHA256. generate builds a canonical string from the verb, the
 * host, the URL-encoded path and the sorted, URL-encoded query parameters, then keys HMAC-SHA256
 * with the secret and returns the digest in Base64. The receiver must rebuild the same string byte
 * for byte, so the order of parts, the newlines and the encoding all decide whether the signature
 * matches.
 */
package com.galvitro.api.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Signature {
    /**
     * UTF-8 charset
     */
    private static final String CHARSET_UTF8 = "UTF-8";

    /**
     * HmacSHA256 Algorithm
     */
    private static final String ALGORITHM_HMAC_SHA256 = "HmacSHA256";

    /**
     * Generate Signature
     *
     * @param secretKey
     * @param httpVerb
     * @param httpRequestHost
     * @param httpRequestPath
     * @param queryParamsMap
     * @return String "signature".
     * @throws UnsupportedEncodingException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     */
    public static String generate(String secretKey,
                                  String httpVerb,
                                  String httpRequestHost,
                                  String httpRequestPath,
                                  Map<String, String> queryParamsMap)
            throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException {
        String stringToSign = generateStringToSign(httpVerb, httpRequestHost,
                httpRequestPath, queryParamsMap);
        return getHmacSha256(stringToSign, secretKey);
    }

    private static String generateStringToSign(String httpVerb,
                                               String httpRequestHost,
                                               String httpRequestPath,
                                               Map<String, String> queryParamsMap)
            throws UnsupportedEncodingException {
        // Verb, host and path each end with a newline, and URLEncoder turns "/" into %2F. For
        // example GET, host h and path /v1/x give "GET\nh\n%2Fv1%2Fx\n".
        String encodePath = httpVerb + "\n" + httpRequestHost + "\n"
                + URLEncoder.encode(httpRequestPath, CHARSET_UTF8) + "\n";

        // A null or empty map leaves the string ending at the newline after the path.
        if (queryParamsMap != null && !queryParamsMap.isEmpty()) {
            // TreeMap orders keys by natural String order, which is case-sensitive, so {b=2, a=1}
            // is signed as "a=1&b=2" whatever order the caller's map uses.
            TreeMap<String, String> sortedQueryParamsMap = new TreeMap<>(queryParamsMap);
            Iterator<String> it = sortedQueryParamsMap.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                encodePath += URLEncoder.encode(key, CHARSET_UTF8)
                        + "=" + URLEncoder.encode(sortedQueryParamsMap.get(key), CHARSET_UTF8);
                // Puts "&" only between pairs, so no separator trails the last one.
                if (it.hasNext()) {
                    encodePath += "&";
                }
            }
        }
        return encodePath;
    }

    private static String getHmacSha256(String message, String secret)
            throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException {
        // The secret and the message are both turned into bytes as UTF-8, so non-ASCII text signs
        // the same on every device.
        SecretKeySpec sksSpec = new SecretKeySpec(secret.getBytes(CHARSET_UTF8),
                ALGORITHM_HMAC_SHA256);
        Mac mac = Mac.getInstance(ALGORITHM_HMAC_SHA256);
        mac.init(sksSpec);
        byte[] hashBytes = mac.doFinal(message.getBytes(CHARSET_UTF8));
        // NO_WRAP: the signature goes into an Authorization header, which may hold no newline. A
        // 32-byte digest gives 44 characters.
        return Base64.encodeToString(hashBytes, Base64.NO_WRAP);
    }
}
