/*
 * Walks the XML pull parser once and collects adjectives by their key. Each set is filled from the
 * form elements that follow its adjective element, in document order. Each text is read through
 * VerbLoader.readTranslation in the given language.
 */
package parsers;

import com.braladex.polyglotgerman.lite.grammar.Lang;

import org.xmlpull.v1.XmlPullParser;

import java.util.Hashtable;

import grammar.AdjectiveSet;

/** Reads adjectives: <adjectives><adjective key="gut"><form de=".." ru=".." en=".."/> x3; translations in lang. */
public final class AdjectiveLoader {

    public static Hashtable<String, AdjectiveSet> load(XmlPullParser xpp, Lang lang) throws Exception {
        Hashtable<String, AdjectiveSet> adjectives = new Hashtable<>();
        AdjectiveSet set = null;
        for (int event = xpp.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xpp.next()) {
            if (event != XmlPullParser.START_TAG)
                continue;
            if ("adjective".equals(xpp.getName())) {
                set = new AdjectiveSet();
                // A repeated key replaces the earlier set in the table.
                adjectives.put(xpp.getAttributeValue(null, "key"), set);
            } else if ("form".equals(xpp.getName())) {
                // Precondition: a form must come after an adjective element, otherwise set is
                // still null here.
                set.add(VerbLoader.readTranslation(xpp, lang));
            }
        }
        return adjectives;
    }
}
