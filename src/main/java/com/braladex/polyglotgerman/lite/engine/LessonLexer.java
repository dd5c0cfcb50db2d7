/*
 * Splits a lesson phrase into tokens with a character-level state machine. Plain runs of
 * characters become SimpleWord tokens, and text in square brackets becomes one SimpleWord that may
 * contain spaces and punctuation. Text in curly braces becomes a KeyWord token. tokenize pulls one
 * classified character at a time from nextCharType and switches state, and extractSimpleWords
 * keeps only the SimpleWord texts. The parse position, current character and buffer are instance
 * fields reset by each tokenize call, so one lexer cannot tokenize two inputs at the same time.
 */
package com.braladex.polyglotgerman.lite.engine;

import java.util.ArrayList;

public class LessonLexer
{
    public enum TokenType
    {
        SimpleWord, KeyWord
    }

    /**
     * One lexeme: its text without the enclosing braces or brackets, and whether it is a word or a
     * keyword.
     */
    public class Token
    {
        public String text;
        public TokenType type;

        Token(String text, TokenType type)
        {
            this.text = text; this.type = type;
        }
    }

    /**
     * S_0 is between tokens. The two ...Start states follow an opening brace or bracket.
     * S_keyword, S_compoundWord and S_word collect text.
     */
    enum LexerState
    {
        S_0, S_keywordStart, S_keyword, S_compoundWordStart, S_compoundWord, S_word
    }

    enum CharType
    {
        Symbol, OpenBrace, CloseBrace, Delimiter, OpenSquareBrace, CloseSquareBrace, End
    }

    /**
     * currentChar is the character nextCharType last consumed; position is the index of the next
     * one to read.
     */
    private char currentChar;
    private String input;
    private int position = 0;

    /**
     * The message carries the whole input and a position that already points one past the
     * offending character, because nextCharType has advanced it.
     */
    private void throwError() throws Exception
    {
        throw new Exception("Неверное предложение: " + input + " pos=" + position);
    }

    /**
     * Consumes and classifies one character. At the end of the input it returns End without
     * advancing, so further calls keep returning End.
     */
    private CharType nextCharType()
    {
        if (position >= input.length())
            return CharType.End;

        currentChar = input.charAt(position++);

        switch (currentChar)
        {
            case '{':
                return CharType.OpenBrace;
            case '}':
                return CharType.CloseBrace;
            case '[':
                return CharType.OpenSquareBrace;
            case ']':
                return CharType.CloseSquareBrace;
            // These characters end a plain word. Any other character that is not a brace or
            // bracket belongs to a word, so a hyphen or a digit stays inside it.
            case ' ': case '.': case ':': case ',': case '?': case '!': case '\'':
                return CharType.Delimiter;
        }

        return CharType.Symbol;
    }

    /**
     * Text of the token being built; replaced with a fresh builder after each emitted token.
     */
    private StringBuilder buffer;

    /**
     * Keeps word order and drops keywords, e.g. Ich {verb} [guten Tag]! gives Ich and guten Tag.
     */
    public ArrayList<String> extractSimpleWords(String phrase) throws Exception
    {
        ArrayList<Token> tokens = tokenize(phrase);
        ArrayList<String> words = new ArrayList<String>();

        for (Token t : tokens)
        {
            if (t.type.equals(TokenType.SimpleWord))
                words.add(t.text);
        }

        return words;
    }

    /**
     * Example: for Ich {verb} [guten Tag]! the space closes Ich, the braces give KeyWord verb, and
     * the brackets give SimpleWord guten Tag. The final ! and End are skipped in S_0. An
     * unmatched, nested or unclosed brace or bracket throws.
     */
    public ArrayList<Token> tokenize(String input) throws Exception
    {
        this.input = input;
        this.position = 0;
        LexerState currentState = LexerState.S_0;
        buffer = new StringBuilder();
        ArrayList<Token> tokens = new ArrayList<Token>();
        CharType ct;

        do
        {
            ct = nextCharType();
            switch (currentState)
            {
                // Delimiters and End fall through here with no state change, so runs of spaces or
                // punctuation produce no empty tokens.
                case S_0:
                    switch (ct)
                    {
                        case OpenBrace:
                            currentState = LexerState.S_keywordStart;
                            break;
                        case OpenSquareBrace:
                            currentState = LexerState.S_compoundWordStart;
                            break;
                        case Symbol:
                            buffer.append(currentChar);
                            currentState = LexerState.S_word;
                            break;
                        case CloseBrace:
                        case CloseSquareBrace:
                            throwError();
                            break;
                    }
                    break;
                // A delimiter right after an opening brace is dropped without leaving this state,
                // so { verb} gives keyword verb. An empty {} throws, and [] is handled the same
                // way below.
                case S_keywordStart:
                    switch (ct)
                    {
                        case OpenBrace:
                        case OpenSquareBrace:
                        case CloseBrace:
                        case CloseSquareBrace:
                        case End:
                            throwError();
                            break;
                        case Symbol:
                            buffer.append(currentChar);
                            currentState = LexerState.S_keyword;
                            break;
                    }
                    break;
                case S_compoundWordStart:
                    switch (ct)
                    {
                        case OpenBrace:
                        case OpenSquareBrace:
                        case CloseBrace:
                        case CloseSquareBrace:
                        case End:
                            throwError();
                            break;
                        case Symbol:
                            buffer.append(currentChar);
                            currentState = LexerState.S_compoundWord;
                            break;
                    }
                    break;
                // Inside braces delimiters are kept, so a keyword may contain spaces. Only the
                // closing brace ends it, and reaching End first throws.
                case S_keyword:
                    switch (ct)
                    {
                        case OpenBrace:
                        case OpenSquareBrace:
                        case CloseSquareBrace:
                        case End:
                            throwError();
                            break;
                        case CloseBrace:
                            currentState = LexerState.S_0;
                            tokens.add(new Token(buffer.toString(), TokenType.KeyWord));
                            buffer = new StringBuilder();
                            break;
                        default:
                            buffer.append(currentChar);
                            break;
                    }
                    break;
                // Brackets follow the same rules: the whole bracketed text, spaces included,
                // becomes one SimpleWord.
                case S_compoundWord:
                    switch (ct)
                    {
                        case OpenBrace:
                        case OpenSquareBrace:
                        case CloseBrace:
                        case End:
                            throwError();
                            break;
                        case CloseSquareBrace:
                            currentState = LexerState.S_0;
                            tokens.add(new Token(buffer.toString(), TokenType.SimpleWord));
                            buffer = new StringBuilder();
                            break;
                        default:
                            buffer.append(currentChar);
                            break;
                    }
                    break;
                case S_word:
                    switch (ct)
                    {
                        case OpenBrace:
                        case OpenSquareBrace:
                        case CloseBrace:
                        case CloseSquareBrace:
                            throwError();
                            break;
                        // End also closes a word, so a phrase with no final punctuation still
                        // emits its last word before the loop stops.
                        case End:
                        case Delimiter:
                            currentState = LexerState.S_0;
                            tokens.add(new Token(buffer.toString(), TokenType.SimpleWord));
                            buffer = new StringBuilder();
                            break;
                        default:
                            buffer.append(currentChar);
                            break;
                    }
                    break;
                default:
                    throw new Exception("Неизвестное состояние");
            }
        } while (ct != CharType.End);
        return tokens;
    }
}
