/*
 * Pairs one answer word with an optional DiffType and carries it as a Parcelable. The type is
 * written as its constant name and read back with valueOf; null stands for a match in both
 * directions.
 */
package quiz;

import android.os.Parcel;
import android.os.Parcelable;

import app.diff.DiffOp.DiffType;

/** One word of a checked answer and how it differs from the other answer (null type: it matches). */
public class DiffEntry implements Parcelable {
    public String word;
    public DiffType type;

    public DiffEntry(String word) {
        this.word = word;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(word);
        out.writeString(type == null ? null : type.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DiffEntry> CREATOR = new Creator<DiffEntry>() {
        @Override
        public DiffEntry createFromParcel(Parcel in) {
            DiffEntry entry = new DiffEntry(in.readString());
            String type = in.readString();
            // valueOf needs the exact constant name. If a DiffType constant is renamed, a parcel
            // written with the old name throws IllegalArgumentException when read.
            entry.type = type == null ? null : DiffType.valueOf(type);
            return entry;
        }

        @Override
        public DiffEntry[] newArray(int size) {
            return new DiffEntry[size];
        }
    };
}
