package com.galvitro.api.util;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The request signature that ThetaApiConnector sends with every signed call to the web API.
 */
@RunWith(RobolectricTestRunner.class)
public class SignatureTest {

    @Test
    public void signsVerbHostEncodedPathAndSortedQueryWithHmacSha256() throws Exception {
        Map<String, String> query = new HashMap<>();
        query.put("name", "a b");
        query.put("count", "2");
        // HMAC-SHA256("secret", "GET\napi.example.test\n%2Fv1%2Fusers%2Fme\ncount=2&name=a+b"),
        // Base64 on one line, with no newline, as a header value must be.
        assertEquals("EyydGfC6dDD1DFiXymUSe9CSxkx/+GZknjXudW61KlU=",
                Signature.generate("secret", "GET", "api.example.test", "/v1/users/me", query));
    }
}
