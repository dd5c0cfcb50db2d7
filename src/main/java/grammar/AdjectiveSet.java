package grammar;

import java.util.ArrayList;

/** The forms of one adjective (masculine, feminine, neuter), each with its translation. */
public class AdjectiveSet extends ArrayList<WordTranslation> {
}
