/*
 * Walks the xml resource event by event, looking only at start tags inside the lesson whose id
 * attribute equals lessonId. It builds the Dictionary in document order: a subdictionary tag opens
 * a new word set, a group tag adds a group to the latest set, and a word tag adds a word to the
 * latest group. The current set, the current group and the inside-lesson flag carry over from tag
 * to tag.
 */
package com.braladex.polyglotgerman.lite.data;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.braladex.polyglotgerman.lite.engine.Dictionary;

import org.xmlpull.v1.XmlPullParser;

import util.Log;

/**
 * Reads one lesson's word sets from an xml resource:
 * <words><lesson id=".."><subdictionary id=".." title=".." description=".."><group title=".."><word text=".." description=".." option="true"/>
 */
public final class LessonStore {

    /** A read error is logged and what was read before it is returned. */
    public static Dictionary load(Context context, int xmlId, int lessonId) {
        Dictionary dictionary = new Dictionary();
        Dictionary.Subdictionary subdictionary = null;
        Dictionary.WordGroup group = null;
        boolean inLesson = false;
        try (XmlResourceParser xpp = context.getResources().getXml(xmlId)) {
            for (int event = xpp.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xpp.next()) {
                if (event != XmlPullParser.START_TAG)
                    continue;
                String name = xpp.getName();
                if ("lesson".equals(name)) {
                    // Every lesson tag sets the flag anew, so the next lesson with another id ends
                    // collection; a missing id attribute never equals the number.
                    inLesson = Integer.toString(lessonId).equals(xpp.getAttributeValue(null, "id"));
                } else if (!inLesson) {
                    continue;
                } else if ("subdictionary".equals(name)) {
                    subdictionary = new Dictionary.Subdictionary();
                    // A missing or non-numeric id throws here, which ends reading at this tag.
                    subdictionary.id = Integer.parseInt(xpp.getAttributeValue(null, "id"));
                    subdictionary.title = xpp.getAttributeValue(null, "title");
                    subdictionary.description = xpp.getAttributeValue(null, "description");
                    dictionary.subdictionaries.add(subdictionary);
                } else if ("group".equals(name)) {
                    group = new Dictionary.WordGroup();
                    group.title = xpp.getAttributeValue(null, "title");
                    // A group tag before any subdictionary tag in the lesson meets a null set
                    // here; the exception is caught below and what was read so far is returned.
                    subdictionary.wordGroups.add(group);
                } else if ("word".equals(name)) {
                    Dictionary.Word word = new Dictionary.Word();
                    word.text = xpp.getAttributeValue(null, "text");
                    word.description = xpp.getAttributeValue(null, "description");
                    // Only the exact string true marks an option; any other value, or none, leaves
                    // the word learnable.
                    word.isOption = "true".equals(xpp.getAttributeValue(null, "option"));
                    group.words.add(word);
                }
            }
        } catch (Exception e) {
            Log.logError(e);
        }
        return dictionary;
    }
}
