/*
 * Builds a table of verbs keyed by their key attribute in one pass over the XML. A verb element
 * creates the verb, reads its imperative and partizip2, and resets the form counter. The
 * infinitive and form elements after it fill that verb; the forms become person forms 0, 1, 2 and
 * so on, in the order they appear.
 */
package parsers;

import com.braladex.polyglotgerman.lite.grammar.Lang;

import org.xmlpull.v1.XmlPullParser;

import java.util.Hashtable;

import grammar.Verb;
import grammar.WordTranslation;

/**
 * Reads a verb table: <verbs><verb key="sein" imperative=".." partizip2=".."><infinitive de=".." ru=".." en=".."/>
 * then seven <form .../>; the translations are taken in lang.
 */
public final class VerbLoader {

    public static Hashtable<String, Verb> load(XmlPullParser xpp, Lang lang) throws Exception {
        Hashtable<String, Verb> verbs = new Hashtable<>();
        Verb verb = null;
        int form = 0;
        for (int event = xpp.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xpp.next()) {
            if (event != XmlPullParser.START_TAG)
                continue;
            if ("verb".equals(xpp.getName())) {
                verb = new Verb();
                verb.imperative = xpp.getAttributeValue(null, "imperative");
                verb.partizip2 = xpp.getAttributeValue(null, "partizip2");
                verbs.put(xpp.getAttributeValue(null, "key"), verb);
                form = 0;
            } else if ("infinitive".equals(xpp.getName())) {
                verb.infinitive = readTranslation(xpp, lang);
            } else if ("form".equals(xpp.getName())) {
                // The counter is the person index. An eighth form for one verb would ask for index
                // 7 and throw, because Verb holds seven.
                verb.setPersonForm(form++, readTranslation(xpp, lang));
            }
        }
        return verbs;
    }

    static WordTranslation readTranslation(XmlPullParser xpp, Lang lang) {
        // Takes the German text from the de attribute and the translation from the attribute named
        // by lang.name(), such as ru or en in the sample markup. An absent attribute gives null.
        return new WordTranslation(xpp.getAttributeValue(null, "de"), xpp.getAttributeValue(null, lang.name()));
    }
}
