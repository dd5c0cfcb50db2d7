package grammar;

/** A German text and its translation into the user's language. */
public class WordTranslation {
    public String foreignText;
    public String nativeText;

    public WordTranslation(String foreignText, String nativeText) {
        this.foreignText = foreignText;
        this.nativeText = nativeText;
    }
}
