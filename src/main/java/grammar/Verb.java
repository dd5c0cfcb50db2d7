/*
 * Holds a German verb with its translated infinitive and person forms, and passes it between
 * components as a Parcelable. writeToParcel and CREATOR must keep the same order: imperative,
 * partizip2, then the infinitive and the seven person forms, each as a pair of foreign and native
 * strings.
 */
package grammar;

import android.os.Parcel;
import android.os.Parcelable;

/** A verb: its infinitive and seven person forms (ich, du, er, wir, ihr, sie, Sie), each translated. */
public class Verb implements Parcelable {
    public static final int PERSON_FORMS = 7;

    public WordTranslation infinitive;
    public String imperative;
    public String partizip2;
    /**
     * Indexes 0 to 6 follow the person order in the class comment. Any other index throws
     * ArrayIndexOutOfBoundsException in the getter and setter.
     */
    private final WordTranslation[] personForms = new WordTranslation[PERSON_FORMS];

    /** Null for a form the verb table does not give. */
    public WordTranslation getPersonForm(int index) {
        return personForms[index];
    }

    public void setPersonForm(int index, WordTranslation form) {
        personForms[index] = form;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(imperative);
        out.writeString(partizip2);
        // Starting at -1 lets one loop write the infinitive (i = -1) before person forms 0 to 6,
        // giving eight string pairs in all.
        for (int i = -1; i < PERSON_FORMS; i++) {
            WordTranslation form = i < 0 ? infinitive : personForms[i];
            out.writeString(form == null ? null : form.foreignText);
            out.writeString(form == null ? null : form.nativeText);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Verb> CREATOR = new Creator<Verb>() {
        @Override
        public Verb createFromParcel(Parcel in) {
            Verb verb = new Verb();
            verb.imperative = in.readString();
            verb.partizip2 = in.readString();
            for (int i = -1; i < PERSON_FORMS; i++) {
                String foreign = in.readString();
                String nativeText = in.readString();
                // A form written as null comes back as null. A form whose two texts were both null
                // also comes back as null, not as an empty WordTranslation.
                WordTranslation form = foreign == null && nativeText == null ? null : new WordTranslation(foreign, nativeText);
                if (i < 0)
                    verb.infinitive = form;
                else
                    verb.personForms[i] = form;
            }
            return verb;
        }

        @Override
        public Verb[] newArray(int size) {
            return new Verb[size];
        }
    };
}
