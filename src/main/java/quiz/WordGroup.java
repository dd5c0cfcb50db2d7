/*
 * Carries the word options of one answer token and its key links as a Parcelable. The private
 * Parcel constructor reads the fields in exactly the order writeToParcel writes them: words,
 * keyId, followsKeyId, then isLast as an int.
 */
package quiz;

import android.os.Parcel;
import android.os.Parcelable;

/** The options offered for one token of the answer. keyId and followsKeyId link a key word to the group after it. */
public class WordGroup implements Parcelable {
    public String[] words;
    public int keyId;
    public int followsKeyId;
    public boolean isLast;

    public WordGroup() {
    }

    private WordGroup(Parcel in) {
        words = in.createStringArray();
        keyId = in.readInt();
        followsKeyId = in.readInt();
        // Any nonzero int reads as true; writeToParcel only ever writes 1 or 0.
        isLast = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeStringArray(words);
        out.writeInt(keyId);
        out.writeInt(followsKeyId);
        out.writeInt(isLast ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WordGroup> CREATOR = new Creator<WordGroup>() {
        @Override
        public WordGroup createFromParcel(Parcel in) {
            return new WordGroup(in);
        }

        @Override
        public WordGroup[] newArray(int size) {
            return new WordGroup[size];
        }
    };
}
