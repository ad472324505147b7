/*
 * Parses a two-entry Atom feed with RSSUtil.parseRssNews and checks each entry's id, title,
 * importance, link and date text, then that a null feed yields an empty list and an unparsable
 * published date makes the call throw ParseException. The test changes the default time zone of
 * the JVM, so the field and the After method put it back for later tests.
 */
package com.galvitro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.galvitro.entity.News;

import java.text.ParseException;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The news feed as NewsActivity shows it and ThetaBaseActivity compares it with the last one.
 */
@RunWith(RobolectricTestRunner.class)
public class RSSUtilTest {

    /**
     * Captured when the test instance is built, before the test body changes the default zone.
     */
    private final TimeZone defaultTimeZone = TimeZone.getDefault();

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(defaultTimeZone);
    }

    @Test
    public void readsEntriesWithImportanceAndLocalDate() throws Exception {
        // Tokyo is nine hours ahead of GMT with no daylight saving, so the expected text is
        // stable: the second entry's 23:30 GMT becomes 08:30 on the following day.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        Context context = RuntimeEnvironment.getApplication();
        // Only the first entry has style="important". The second has no style attribute and a link
        // with rel="alternate", so both link forms must yield their href.
        String feed = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>News</title>"
                + "<entry style=\"important\"><id>news-2</id><title>Firmware 1.30.1</title>"
                + "<published>2024-03-05T10:00:00Z</published>"
                + "<link href=\"https://news.example/2\"/></entry>"
                + "<entry><id>news-1</id><title>Welcome</title>"
                + "<published>2024-03-01T23:30:00Z</published>"
                + "<link rel=\"alternate\" href=\"https://news.example/1\"/></entry></feed>";

        List<News> news = RSSUtil.parseRssNews(context, feed);

        assertEquals(2, news.size());
        assertEquals("news-2", news.get(0).getId());
        assertEquals("Firmware 1.30.1", news.get(0).getTitle());
        assertTrue(news.get(0).isImportant());
        assertEquals("https://news.example/2", news.get(0).getLink());
        assertFalse(news.get(1).isImportant());
        // Published in GMT, shown in the device's zone: 23:30 GMT is the next day in Tokyo.
        assertEquals("2024/03/02", news.get(1).getPublished());
        assertEquals("https://news.example/1", news.get(1).getLink());

        // A null feed gives an empty list, not an exception.
        assertTrue(RSSUtil.parseRssNews(context, null).isEmpty());
        try {
            RSSUtil.parseRssNews(context, feed.replace("2024-03-05T10:00:00Z", "5 March"));
            fail("a malformed date must reject the feed");
        } catch (ParseException expected) {
            // ThetaBaseActivity then treats the saved feed as absent.
        }
    }
}
