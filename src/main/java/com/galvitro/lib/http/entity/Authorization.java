/*
 * Builds the value of one Digest Authorization header in the constructor and keeps it as an
 * immutable string. The public constructor draws a fresh random client nonce and hands off to the
 * package-level one, which hashes with the helper methods and assembles the header; getResponse
 * only returns that string.
 */
package com.galvitro.lib.http.entity;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;

/**
 * The Authorization header of HTTP Digest access authentication (RFC 7616, qop "auth"), answering
 * the camera's WWW-Authenticate challenge:
 * response = H(H(user:realm:password):nonce:nc:cnonce:qop:H(method:uri)), with H the challenge's
 * algorithm (MD5 when it names none).
 */
public class Authorization {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final String response;

    /**
     * @param count the nonce count: how many requests this client has signed with the nonce
     */
    public Authorization(WWWAuthenticate authenticate, String method, String uri, String username,
            String password, int count) {
        // Each header gets its own cnonce of 16 hex digits, made from 8 random bytes.
        this(authenticate, method, uri, username, password, count, newCnonce());
    }

    Authorization(WWWAuthenticate authenticate, String method, String uri, String username,
            String password, int count, String cnonce) {
        // An algorithm name that MessageDigest does not know makes hash throw
        // IllegalArgumentException, so the constructor fails.
        String algorithm = authenticate.getAlgorithm() == null ? "MD5" : authenticate.getAlgorithm();
        String qop = authenticate.getQop();
        // The count goes out as eight lowercase hex digits: 1 becomes 00000001, and 26 becomes
        // 0000001a.
        String nc = String.format(Locale.US, "%08x", count);
        String ha1 = hash(algorithm, username + ":" + authenticate.getRealm() + ":" + password);
        String ha2 = hash(algorithm, method + ":" + uri);
        String digest = hash(algorithm,
                ha1 + ":" + authenticate.getNonce() + ":" + nc + ":" + cnonce + ":" + qop + ":" + ha2);
        // algorithm, qop and nc are written without quotes; the other values are written inside
        // double quotes.
        response = authenticate.getMethod()
                + " username=\"" + username + "\""
                + ", realm=\"" + authenticate.getRealm() + "\""
                + ", nonce=\"" + authenticate.getNonce() + "\""
                + ", uri=\"" + uri + "\""
                + ", algorithm=" + algorithm
                + ", response=\"" + digest + "\""
                + ", qop=" + qop
                + ", nc=" + nc
                + ", cnonce=\"" + cnonce + "\"";
    }

    /**
     * @return the header value, e.g. {@code Digest username="...", ..., response="...", ...}
     */
    public String getResponse() {
        return response;
    }

    private static String newCnonce() {
        byte[] bytes = new byte[8];
        RANDOM.nextBytes(bytes);
        return toHex(bytes);
    }

    private static String hash(String algorithm, String text) {
        try {
            return toHex(MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException("Unsupported digest algorithm: " + algorithm, e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // b & 0xff turns the signed byte into 0 to 255, so byte -1 prints as ff rather than a
            // negative number; %02x pads 10 to 0a.
            sb.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return sb.toString();
    }
}
