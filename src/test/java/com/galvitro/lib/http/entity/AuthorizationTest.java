package com.galvitro.lib.http.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The Digest Authorization header ThetaConnector sends after the camera answers 401, checked
 * against the worked examples of RFC 7616 (section 3.9.1), for MD5 and for SHA-256.
 */
public class AuthorizationTest {

    private static final String CHALLENGE = "Digest realm=\"http-auth@example.org\", "
            + "qop=\"auth, auth-int\", %snonce=\"7ypf/xlj9XXwfDPEoM4URrv/xwf94BcCAzFZH4GiTo0v\", "
            + "opaque=\"FQhe/qaU925kfnzjCev0ciny7QMkPqMAFRtzCUYo5tdS\"";

    private static String answer(String algorithm) {
        return new Authorization(new WWWAuthenticate(String.format(CHALLENGE, algorithm)), "GET",
                "/dir/index.html", "Mufasa", "Circle of Life", 1,
                "f2/wE4q74E6zIJEtWaHKaf5wv/H5QzzpXusqGemxURZJ").getResponse();
    }

    @Test
    public void answersTheRfcChallenges() {
        // A challenge that names no algorithm means MD5.
        assertEquals("Digest username=\"Mufasa\", realm=\"http-auth@example.org\", "
                + "nonce=\"7ypf/xlj9XXwfDPEoM4URrv/xwf94BcCAzFZH4GiTo0v\", uri=\"/dir/index.html\", "
                + "algorithm=MD5, response=\"8ca523f5e9506fed4657c9700eebdbec\", qop=auth, "
                + "nc=00000001, cnonce=\"f2/wE4q74E6zIJEtWaHKaf5wv/H5QzzpXusqGemxURZJ\"", answer(""));
        assertTrue(answer("algorithm=SHA-256, ").contains(
                "response=\"753927fa0e85d155564e2e272a28d1802ca10daf4496794697cf8db5856cb6c1\""));
    }
}
