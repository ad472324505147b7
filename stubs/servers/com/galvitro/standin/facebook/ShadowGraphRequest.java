package com.galvitro.standin.facebook;

import com.facebook.FacebookSdk;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's side of the Facebook SDK's Graph connections (a Robolectric shadow, registered in
 * src/test/resources/robolectric.properties with com.facebook among the instrumented packages).
 * The SDK opens every Graph connection in chunked streaming mode; a device's HTTP stack sends a
 * GET without a body all the same, but the JDK's HttpURLConnection refuses a GET in streaming
 * mode (it would have to write a body). This opens the connection as the SDK does, with its
 * User-Agent and Accept-Language, and leaves the streaming mode to the JDK, so the SDK's GETs
 * (the profile after login) reach the Facebook stand-in; POST bodies go as before.
 */
@Implements(className = "com.facebook.GraphRequest", isInAndroidSdk = false)
public class ShadowGraphRequest {

    @Implementation
    protected static HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("User-Agent", "FBAndroidSDK." + FacebookSdk.getSdkVersion());
        connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
        return connection;
    }
}
