/*
 * Unit tests for reading and checking quiz answers. LessonLexer must split marked-up sentences
 * into typed tokens and reject malformed markup. Differ must compare word lists regardless of case
 * and report changes, deletions and insertions with positions in both lists. WordMatcher must
 * compare spoken text with the expected text.
 */
package quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.braladex.polyglotgerman.lite.engine.LessonLexer;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import app.diff.DiffOp;
import app.diff.Differ;
import app.diff.WordMatcher;

/** The rules a quiz answer is read and checked by. */
public class AnswerRulesTest {

    @Test
    public void lexerSplitsWordsKeyWordsAndBracketedWords() throws Exception {
        List<LessonLexer.Token> tokens = new LessonLexer().tokenize("Ich {bin} [zu Hause], geht's?");
        // The five tokens are Ich, bin (a KeyWord), "zu Hause", geht and s. The comma and question
        // mark yield no token, and the apostrophe splits geht's.
        assertEquals(5, tokens.size());
        assertEquals(LessonLexer.TokenType.KeyWord, tokens.get(1).type);
        assertEquals("zu Hause", tokens.get(2).text);
        assertEquals("s", tokens.get(4).text);
        // Simple words leave out the {bin} key word but keep the bracketed phrase as one word.
        assertEquals(Arrays.asList("Ich", "zu Hause", "geht", "s"), new LessonLexer().extractSimpleWords("Ich {bin} [zu Hause], geht's?"));
        // These cover a brace glued to letters, empty braces, an unclosed bracket and a stray
        // closing bracket; each must throw.
        for (String bad : new String[] {"ab{c}", "{}", "[zu Hause", "a]"}) {
            try {
                new LessonLexer().tokenize(bad);
                fail(bad);
            } catch (Exception expected) {
            }
        }
    }

    @Test
    public void diffMarksChangedMissingAndExtraWords() {
        // Only the case of "ich" differs, and that yields no operations.
        assertTrue(Differ.diff(words("ich bin hier"), words("Ich bin hier")).isEmpty());

        List<DiffOp> change = Differ.diff(words("Ich habe hier"), words("Ich bin hier"));
        assertEquals(1, change.size());
        assertOp(change.get(0), DiffOp.DiffType.CHANGE, 1, 1, 1, 1);

        List<DiffOp> ops = Differ.diff(words("Ich bin sehr gern"), words("Ich bin gern zu Hause"));
        assertEquals(2, ops.size());
        // "sehr" at first index 2 is deleted; secondIndex 2 with count 0 marks where it would have
        // stood.
        assertOp(ops.get(0), DiffOp.DiffType.DELETE, 2, 1, 2, 0);
        // "zu Hause" (two words at second index 3) is inserted; firstIndex 4 is the end of the
        // four-word first list.
        assertOp(ops.get(1), DiffOp.DiffType.INSERT, 4, 0, 3, 2);
    }

    @Test
    public void spokenWordsMatchIgnoringCaseAndPunctuation() {
        // The double space, capitals and "!" must not prevent a match.
        assertTrue(WordMatcher.matchesPhrase("guten  morgen", "Guten Morgen!"));
        assertTrue(WordMatcher.matchesWord("Straße,", "straße"));
        assertFalse(WordMatcher.matchesPhrase("guten abend", "Guten Morgen!"));
    }

    private static List<String> words(String text) {
        // Splits on single spaces, so the test sentences are written with single spaces.
        return Arrays.asList(text.split(" "));
    }

    private static void assertOp(DiffOp op, DiffOp.DiffType type, int firstIndex, int firstCount, int secondIndex, int secondCount) {
        assertEquals(type, op.type);
        assertEquals(firstIndex, op.firstIndex);
        assertEquals(firstCount, op.firstCount);
        assertEquals(secondIndex, op.secondIndex);
        assertEquals(secondCount, op.secondCount);
    }
}
