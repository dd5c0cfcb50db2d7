/*
 * Picks a random phrase pair (de and rus) from the dayphrases XML resource, loading the list into
 * static state on first use. Loading builds the list inside a phrases element and keeps that
 * element's main_phrase attribute in mainPhrase. It stops at the element's end tag. A parse
 * failure leaves the list null, so the next pick tries to load again.
 */
package com.talvenix.polyglotgerman;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import com.braladex.polyglotgerman.lite.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;

public class DayPhrases {
    static private List<Phrase> phrases;
    public static String mainPhrase;

    private static void loadPhrases(Context context) {
        try (XmlResourceParser xpp = context.getResources().getXml(R.xml.dayphrases)) {
            int event;
            event = xpp.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                String name = xpp.getName();
                switch (event) {
                    case XmlPullParser.START_TAG:
                        // Each phrases start tag begins a new list, so a second such element would
                        // replace the phrases read before it.
                        if ("phrases".equals(name)) {
                            phrases = new ArrayList<>();
                            mainPhrase = xpp.getAttributeValue(null, "main_phrase");
                        } else if ("phrase".equals(name)) {
                            // Phrase tags that come before any phrases element are skipped.
                            if (phrases == null)
                                break;

                            Phrase phrase = new Phrase();
                            phrase.de = xpp.getAttributeValue(null, "de");
                            phrase.rus = xpp.getAttributeValue(null, "rus");
                            // An entry with a null or empty de attribute is dropped, while rus may
                            // be null.
                            if (!TextUtils.isEmpty(phrase.de))
                                phrases.add(phrase);
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        if ("phrases".equals(name))
                            return;
                        break;

                    default:
                        break;
                }
                event = xpp.next();
            }
        } catch (Exception ex) {
            phrases = null;
            ex.printStackTrace();
        }
    }

    public static Phrase pickRandomPhrase(Context context) {
        if (phrases == null)
            loadPhrases(context);

        // Returns null when loading failed or found no phrase with a de value.
        if ((phrases == null) || phrases.isEmpty())
            return null;

        // A fresh Random seeded with the current time is made on each call, and nextInt gives an
        // index from 0 to size minus 1.
        int index = new Random(System.currentTimeMillis()).nextInt(phrases.size());
        if (index >= phrases.size())
            index = 0;

        return phrases.get(index);
    }

    public static class Phrase {
        public String de;
        public String rus;

        public String getText() {
            // Joins de and rus with a CRLF line break so they show on two lines; a null part
            // appears as the text "null".
            return de + "\r\n" + rus;
        }
    }
}
