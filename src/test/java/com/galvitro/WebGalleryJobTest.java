/*
 * Checks the web gallery tab. AppHost runs with a WebStandIn and launches Theta360Activity. The
 * test checks that its WebView was told to load the local host's root URL and that this URL
 * answers with the gallery page. It also checks that the activity's WebViewClient keeps same-host
 * links in the WebView and sends other links out of the app.
 */
package com.galvitro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galvitro.standin.host.AppHost;
import com.galvitro.standin.web.WebStandIn;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The web gallery tab: Theta360Activity opens the web host's gallery page in its WebView, keeps
 * the host's own links inside and hands other links to the browser.
 */
@RunWith(RobolectricTestRunner.class)
public class WebGalleryJobTest {

    @Test
    public void galleryPageOfTheWebHostOpensInTheWebView() throws Exception {
        AppHost host = AppHost.start(new WebStandIn());
        try {
            Theta360Activity gallery = (Theta360Activity) host.launch(Theta360Activity.class);
            WebView webView = (WebView) gallery.findViewById(R.id.theta360_webView);
            // Robolectric's WebView loads nothing: the URL it was given is fetched here.
            String url = shadowOf(webView).getLastLoadedUrl();
            // The gallery address is the local host and port the web host serves.
            assertEquals("https://127.0.0.1:18080/", url);
            HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
            // A 200 and the gallery title show that the loaded URL leads to the page.
            assertEquals(200, page.getResponseCode());
            try (InputStream in = page.getInputStream()) {
                assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<title>Gallery</title>"));
            }

            WebViewClient client = shadowOf(webView).getWebViewClient();
            // False leaves a same-host path for the WebView to load itself.
            assertFalse(client.shouldOverrideUrlLoading(webView, "https://127.0.0.1:18080/s/1"));
            // True for another host means the client took the link away from the WebView.
            assertTrue(client.shouldOverrideUrlLoading(webView, "https://elsewhere.example/"));
            host.runUntil(() -> !host.outside().isEmpty(), 2000);
            // The other link leaves the app as an intent whose data is that URL, recorded by the
            // host among outside intents.
            assertEquals("https://elsewhere.example/", host.outside().get(0).getDataString());
        } finally {
            host.stop();
        }
    }
}
