/*
 * Turns test-data XML into a list of Lesson parts. Each lesson element opens a new part, and each
 * phrase element is added to the latest part with all its attributes copied into a map. Phrase
 * later reads its language texts and its tags from that map.
 */
package parsers;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.HashMap;

import quiz.Lesson;
import quiz.Phrase;

/** Reads a lesson's test data: <lessons><lesson><phrase ru=".." en=".." de=".." verb=".." hint=".."/>... */
public final class TestDataLoader {

    public static ArrayList<Lesson> load(XmlPullParser xpp) throws Exception {
        ArrayList<Lesson> lessons = new ArrayList<>();
        for (int event = xpp.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xpp.next()) {
            if (event != XmlPullParser.START_TAG)
                continue;
            if ("lesson".equals(xpp.getName())) {
                lessons.add(new Lesson());
            } else if ("phrase".equals(xpp.getName())) {
                HashMap<String, String> attributes = new HashMap<>();
                for (int i = 0; i < xpp.getAttributeCount(); i++)
                    attributes.put(xpp.getAttributeName(i), xpp.getAttributeValue(i));
                // The data must open with a lesson element: a phrase before any lesson makes
                // lessons.get(-1) throw.
                lessons.get(lessons.size() - 1).phrases.add(new Phrase(attributes));
            }
        }
        return lessons;
    }
}
