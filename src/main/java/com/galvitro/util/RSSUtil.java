/*
 * Converts a feed XML string into a list of News items in a single forward pass of an
 * XmlPullParser. An entry start tag opens a new News, its id, title, published and link child tags
 * fill it, and the matching entry end tag appends it to the list. Publication times are parsed in
 * GMT with one string-resource pattern and written out in the device's default zone with a second
 * pattern. A null string gives an empty list, and bad XML or an unparseable date throws out of the
 * call.
 */
package com.galvitro.util;

import android.content.Context;
import android.util.Xml;

import com.galvitro.R;
import com.galvitro.entity.News;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RSSUtil {
    /**
     * Feed timestamps are read in this zone before being shown in the device's own zone.
     */
    private static final String STANDARD_TIME_ZONE = "GMT";

    private static final String TAG_ENTRY = "entry";
    private static final String TAG_ID = "id";
    private static final String TAG_TITLE = "title";
    private static final String TAG_PUBLISHED = "published";
    private static final String TAG_LINK = "link";

    private static final String ATTRIBUTE_HREF = "href";
    private static final String ATTRIBUTE_STYLE = "style";

    private static final String STYLE_IMPORTANT = "important";

    /**
     * Parse RSS news
     * @param context Application context
     * @param rss RSS info
     * @return RSS news list
     * @throws XmlPullParserException Parse exception
     * @throws IOException Parse exception
     * @throws ParseException Parse exception
     */
    public static List<News> parseRssNews(Context context, String rss)
            throws XmlPullParserException, IOException, ParseException {
        List<News> newsList = new ArrayList<>();
        if (rss != null) {
            // Both formatters are built from string resources on each call and kept local, so no
            // SimpleDateFormat state is shared between calls.
            SimpleDateFormat dateParser = new SimpleDateFormat(context.getString(R.string.parser_news_date), Locale.getDefault());
            dateParser.setTimeZone(TimeZone.getTimeZone(STANDARD_TIME_ZONE));
            SimpleDateFormat dateFormatter = new SimpleDateFormat(context.getString(R.string.formatter_news_date), Locale.getDefault());
            // For example, with the device in a zone eight hours ahead of GMT, a published time of
            // 01:00 GMT is written as 09:00.
            dateFormatter.setTimeZone(TimeZone.getDefault());
            XmlPullParser xmlPullParser = Xml.newPullParser();
            xmlPullParser.setInput(new StringReader(rss));
            int eventType = xmlPullParser.getEventType();
            // This stays null outside an entry, so tags at feed level, such as a feed title before
            // the first entry, are skipped.
            News newsEntity = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        String tag = xmlPullParser.getName();
                        if (tag.equals(TAG_ENTRY)) {
                            newsEntity = new News();
                            int attributeCount = xmlPullParser.getAttributeCount();
                            for (int index = 0; index < attributeCount; index++) {
                                // The flag is set only by an attribute named style whose value is
                                // exactly important; any other style value leaves the flag
                                // untouched.
                                if (xmlPullParser.getAttributeName(index).equals(ATTRIBUTE_STYLE)
                                        && xmlPullParser.getAttributeValue(index).equals(STYLE_IMPORTANT)) {
                                    newsEntity.setIsImportant(true);
                                }
                            }
                        } else if (newsEntity != null) {
                            if (tag.equals(TAG_ID)) {
                                // nextText returns the element's text and leaves the parser on
                                // that element's end tag, so the next() at the bottom of the loop
                                // moves past it.
                                newsEntity.setId(xmlPullParser.nextText());
                            } else if (tag.equals(TAG_TITLE)) {
                                newsEntity.setTitle(xmlPullParser.nextText());
                            } else if (tag.equals(TAG_PUBLISHED)) {
                                // A ParseException here ends the whole parse, and entries already
                                // collected are not returned.
                                Date published = dateParser.parse(xmlPullParser.nextText());
                                String formattedPublished = dateFormatter.format(published);
                                newsEntity.setPublished(formattedPublished);
                            } else if (tag.equals(TAG_LINK)) {
                                int attributeCount = xmlPullParser.getAttributeCount();
                                for (int index = 0; index < attributeCount; index++) {
                                    // Only the first href on a link tag is read, and a later link
                                    // tag in the same entry overwrites the value.
                                    if (xmlPullParser.getAttributeName(index).equals(ATTRIBUTE_HREF)) {
                                        newsEntity.setLink(xmlPullParser.getAttributeValue(index));
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (xmlPullParser.getName().equals(TAG_ENTRY)) {
                            // The reference is cleared so that child tags after this point are
                            // ignored until the next entry opens.
                            newsList.add(newsEntity);
                            newsEntity = null;
                        }
                        break;
                }
                eventType = xmlPullParser.next();
            }
        }
        return newsList;
    }
}
