/*
 * Collects the key and the options of each word element into a table, splitting the options on the
 * pipe character; other elements are skipped.
 */
package parsers;

import org.xmlpull.v1.XmlPullParser;

import java.util.Hashtable;

/** Reads a lesson's dictionary: <dictionary><word key="bin" options="bin|bist|ist"/>..., each key with its options. */
public final class DictionaryLoader {

    public static Hashtable<String, String[]> load(XmlPullParser xpp) throws Exception {
        Hashtable<String, String[]> dictionary = new Hashtable<>();
        for (int event = xpp.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xpp.next()) {
            if (event == XmlPullParser.START_TAG && "word".equals(xpp.getName()))
                dictionary.put(xpp.getAttributeValue(null, "key"), xpp.getAttributeValue(null, "options").split("\\|"));
        }
        return dictionary;
    }
}
