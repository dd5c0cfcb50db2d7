/*
 * Runs one sentence-building quiz on a single screen: a native phrase is shown, and the learner
 * builds its German answer by tapping words in two grids, or by speaking it. The two grids each
 * show one of two adjacent word groups, and a pick deals the next group into that grid. When the
 * answer is complete (phase 1), it is diffed against the expected sentence and marked correct or
 * wrong, and a tap or a timer starts the next test. Each handler changes the fields and then calls
 * updateUi, which redraws every view from them. The fields are saved under fixed Bundle keys and
 * restored before super.onCreate, so a rotation keeps the test in progress.
 */
package quiz;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.braladex.polyglotgerman.lite.R;
import com.braladex.polyglotgerman.lite.engine.LessonLexer;
import com.braladex.polyglotgerman.lite.grammar.Lang;
import com.braladex.polyglotgerman.lite.grammar.Sentence;
import com.talvenix.polyglotgerman.Program;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Vector;

import app.diff.DiffOp;
import app.diff.DiffOp.DiffType;
import app.diff.Differ;
import app.diff.WordMatcher;
import app.speech.SpeechManager;
import app.speech.VoiceInput;
import util.DrawableUtils;
import util.ThemeUtils;

/**
 * Subclasses supply the lesson through loadWordGroups, finish view setup in onViewsReady and show
 * the score in showResultCounts; this class handles the grids, undo, voice input, checking and
 * state saving.
 */
public abstract class WordTestActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Static, so all instances share it; resetTest reseeds it from the clock, and buildOptions,
     * randomItem and the praise text draw from it.
     */
    protected static Random random = new Random();
    /**
     * When true, onItemClick checks the answer as soon as the last word is picked; otherwise the
     * screen waits in substep 0 for a tap on the main layout.
     */
    protected static boolean autoCheck = true;
    /**
     * When true, a correct answer moves on by itself through nextRunnable; when false, the learner
     * taps the main layout to continue.
     */
    protected static boolean autoNext = true;
    protected static boolean speakChoices = false;
    protected static boolean speakFeedback = false;

    /**
     * Read from the theme in onCreate; updateUi masks its alpha byte to dim the context text and,
     * after a wrong answer, both native texts.
     */
    private static int contentColor;
    /**
     * Saved and restored by ordinal, so the order of constants must stay fixed.
     */
    protected enum TestMethod {
        ByWordWithGroups;
    }
    
    /**
     * Answer words in the order picked, one entry per pick; a voice answer is stored as one entry
     * holding the whole recognized phrase.
     */
    private ArrayList<String> foreignWords = new ArrayList<String>();
    /**
     * Stack of step values, one pushed per consumed group; goBack pops one per undo, and an empty
     * stack makes Back ask to exit.
     */
    private ArrayList<Integer> steps = new ArrayList<Integer>();
    /**
     * 0 while the answer is being built, 1 once it is complete (last group picked, all groups
     * consumed, or a voice answer received).
     */
    protected int phase = 0;
    /**
     * Starts at 1 with groups 0 and 1 dealt; each pick increments it, and the new value indexes
     * the group dealt into the emptied grid, so it stays 1 until the first pick, which is what
     * selects the microphone icon.
     */
    protected int currentStep;
    /**
     * Only read in phase 1: 0 means waiting for a check, 1 a correct answer shown, 2 a wrong
     * answer shown; the reset tap stores -1.
     */
    private int currentSubstep;
    protected TestMethod testMethod = TestMethod.ByWordWithGroups;
    /**
     * Optional extra native phrase shown above the main one; null leaves that line empty.
     */
    private String contextText = null;
    /**
     * The native phrase shown to the learner; checkAnswer replaces it with an error text when the
     * answer cannot be parsed.
     */
    protected String nativeAnswer;
    /**
     * Expected German sentence, made of the lesson's simple words and ending in endSymbol.
     */
    protected String foreignAnswer;

    // Views
    private View mainLayout;
    private Drawable goodBackground;
    private Drawable badBackground;
    private TextView okText;
    private TextView rightAnswerText;
    private GridView leftWordGrid;
    private GridView rightWordGrid;
    private TextView hintText;
    private TextView nativeContextText;
    private TextView nativeText;
    private EditText foreignInput;
    private ImageView foreignImage;
    private GridView statGrid;
    private StatAdapter statAdapter;
    /**
     * Praise lines; updateUi picks one at random on each redraw of a correct answer.
     */
    private String[] okStrings;
    private Drawable startIcon;
    private Drawable idleIcon;
    private Drawable answerIcon;
    
    /**
     * Null hides the stat grid; set by subclasses through setStatistic and kept across rotation.
     */
    private byte[] statistic;

    // for TestMethod.ByWordWithGroups
    private ArrayList<WordGroup> wordGroups;
    /**
     * Parallel to positionHistory: each consumed group is pushed here with its grid side there, so
     * goBack can put it back into the right grid.
     */
    private ArrayList<WordGroup> groupHistory = new ArrayList<WordGroup>();
    private ArrayList<Integer> positionHistory = new ArrayList<Integer>(); // position entry is measured in left and right [0,1]
    /**
     * The groups shown in the two grids; each becomes null once no group is left to deal into that
     * side.
     */
    private WordGroup leftGroup;
    private WordGroup rightGroup;
    
    // Error report of the last wrong answer
    private ArrayList<DiffEntry> userErrors;
    /**
     * One entry per word of the expected answer, typed CHANGE or INSERT where the diff found
     * errors.
     */
    private ArrayList<DiffEntry> correctErrors;

    /**
     * Message of the exit dialog; onCreate fills it from resources.
     */
    protected String exitMessage;
    /**
     * Correct and wrong totals for the session, passed to showResultCounts and saved across
     * rotation.
     */
    private int counterGood = 0;
    private int counterBad = 0;
    /**
     * Last character of the native phrase, reused as the closing punctuation of every foreign
     * sentence built here.
     */
    private char endSymbol;
    
    /** Whether this is version with voice input capable or not */
    protected boolean isVoiceAvailable() {
        // With false, startVoiceInput does nothing, so the microphone tap has no effect unless a
        // subclass returns true.
        return false;
    }

    /**
     * Called by resetTest, which reads entries 0 and 1 right after, so it must leave wordGroups
     * holding at least two groups.
     */
    protected abstract void loadWordGroups();

    /**
     * Shared by the answer field and its icon, matching the icon updateForeignIcon shows: while
     * building, a tap before any pick starts voice input and a later tap undoes the last pick; in
     * phase 1 it undoes while waiting for the check and replays the answer once a result is shown.
     */
    private View.OnClickListener foreignClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if(phase != 1) {
                if(currentStep == 1) {
                    startVoiceInput();
                } else {
                    goBack(true);
                    updateUi();
                }
            } else {
                if(currentSubstep == 0) {
                    goBack(true);
                    updateUi();
                } else {
                    if(speakFeedback) {
                        SpeechManager.getInstance().speak(foreignAnswer, null);
                    }
                }
            }
        }
    };

    private void startVoiceInput() {
        if(isVoiceAvailable()) {
            // The language must be set before start, which launches the recognizer; its result
            // comes back through onActivityResult.
            VoiceInput.language = "de-DE";
            VoiceInput.start(this, 10);
        }
    }

    /**
     * Only reached from onBackPressed when no word has been picked.
     */
    protected void confirmExit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.exit))
        .setMessage(exitMessage)
        .setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Calls the superclass directly, because this class's onBackPressed would open the
                // dialog again.
                WordTestActivity.super.onBackPressed();            
            }
        });
        builder.setNegativeButton(getString(R.string.no), null).show();
    }
    
    /**
     * Joins the picked words with Sentence; only a complete answer (phase 1) gets the end symbol,
     * so a partial answer has no closing punctuation.
     */
    protected String buildForeignText() {
        Sentence markedTextBuilder = new Sentence();
        markedTextBuilder.appendAll(foreignWords);
        
        String foreignText = phase == 1 ? markedTextBuilder.finish(endSymbol) : markedTextBuilder.toString();
        return foreignText;
    }

    /** Replaces the last character (the trailing space) with the end symbol, or adds it to an empty builder */
    private void setEndSymbol(SpannableStringBuilder builder) {
        // showDiff appends a space after every word, so e.g. "Ich bin " with '.' becomes "Ich
        // bin."; on an empty builder the range is 0 to 0 and the symbol is simply inserted.
        builder.replace(Math.max(builder.length() - 1, 0), builder.length(), Character.toString(endSymbol));
    }
    
    /**
     * Reads the keys written by onSaveInstanceState; runs before super.onCreate, so the fields are
     * set before views are built, and an exception stops at the failing key, leaving the remaining
     * fields as they were, and is only printed.
     */
    private void restoreState(Bundle savedInstanceState) {
        try {
            foreignWords = savedInstanceState.getStringArrayList("foreignWords");
            steps = savedInstanceState.getIntegerArrayList("steps");
            
            nativeAnswer = savedInstanceState.getString("nativeVerificationText");
            foreignAnswer = savedInstanceState.getString("foreignVerificationText");

            currentStep = savedInstanceState.getInt("currentStep");
            phase = savedInstanceState.getInt("phase");

            currentSubstep = savedInstanceState.getInt("currentSubstep");
            
            counterGood = savedInstanceState.getInt("counterGood");
            counterBad = savedInstanceState.getInt("counterBad");

            testMethod = TestMethod.values()[savedInstanceState.getInt("testMethod")];
            
            userErrors = savedInstanceState.getParcelableArrayList("userAnswerErrorReport");
            correctErrors = savedInstanceState.getParcelableArrayList("correctAnswerErrorReport");

            wordGroups = savedInstanceState.getParcelableArrayList("wordGroups");
            groupHistory = savedInstanceState.getParcelableArrayList("wordGroupsHistory");
            leftGroup = savedInstanceState.getParcelable("wordGroup1");
            rightGroup = savedInstanceState.getParcelable("wordGroup2");
            
            positionHistory = savedInstanceState.getIntegerArrayList("positionHistory");
            
            endSymbol = savedInstanceState.getChar("endSymbol");
            
            statistic = savedInstanceState.getByteArray("statistic");
                        
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Tap on the main layout, which updateUi makes clickable only in phase 1: substep 0 checks the
     * answer, substeps 1 and 2 start the next test.
     */
    private View.OnClickListener resetClickListener = new View.OnClickListener() {        
        @Override
        public void onClick(View view) {
            if(currentSubstep == 0) {
                checkAnswer();
            } else if(currentSubstep == 1 || currentSubstep == 2) {
                // resetTest leaves currentSubstep alone, so the old result value is cleared here
                // before the new test starts.
                currentSubstep = -1;
                resetTest();
            }
            updateUi();
        }
    };
    
    /**
     * Posted after a correct answer when autoNext is on; the phase check keeps a late run from
     * resetting a test that the learner has already undone or restarted.
     */
    private Runnable nextRunnable = new Runnable() {        
        @Override
        public void run() {
            if(phase != 1) return;
            resetTest();
            updateUi();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            restoreState(savedInstanceState);
        }

        super.onCreate(savedInstanceState);
    
        // Layout
        Resources res = getResources();

        contentColor = ThemeUtils.getThemeColor(this, R.attr.theme_color_content);
        goodBackground = new ColorDrawable(ThemeUtils.getThemeColor(this, R.attr.theme_color_background_good));
        badBackground = new ColorDrawable(ThemeUtils.getThemeColor(this, R.attr.theme_color_background_bad));
        exitMessage = getString(R.string.close_program_question);
        
        okStrings = res.getStringArray(R.array.okStrings);
        
        setContentView(R.layout.main);
        mainLayout = findViewById(R.id.mainLayout);
        mainLayout.setOnClickListener(resetClickListener);
        // Stays unclickable until updateUi enables it in phase 1.
        mainLayout.setClickable(false);

        nativeContextText = findViewById(R.id.nativeTextContext);
        nativeContextText.setTextColor(contentColor); 
        
        nativeText = findViewById(R.id.nativeText);
        nativeText.setTextColor(contentColor);
        
        foreignInput = findViewById(R.id.foreignText);
        foreignInput.setTextColor(contentColor);
        foreignImage = findViewById(R.id.foreignTextImage);
        // With no key listener the field cannot be typed into; its text only comes from
        // buildForeignText and showDiff.
        foreignInput.setKeyListener(null);
        foreignInput.setCursorVisible(false);
        foreignInput.setOnClickListener(foreignClickListener);
        foreignImage.setOnClickListener(foreignClickListener);
        // Icons for the answer field: microphone before the first pick, backspace for undo,
        // speaker to replay the answer.
        startIcon = DrawableUtils.getTintedDrawable(this, R.drawable.mic, 0xff999999);
        idleIcon = DrawableUtils.getTintedDrawable(this, R.drawable.backspace, 0xff999999);
        answerIcon = DrawableUtils.getTintedDrawable(this, R.drawable.speaker, 0xff999999);
        
        rightAnswerText = findViewById(R.id.rightText);
        okText = findViewById(R.id.okText);
        
        hintText = findViewById(R.id.hintText);

        leftWordGrid = findViewById(R.id.wordsGrid1);
        leftWordGrid.setOnItemClickListener(this);
        rightWordGrid = findViewById(R.id.wordsGrid2);
        rightWordGrid.setOnItemClickListener(this);
        
        LinearLayout linearLayoutForWordGrids = findViewById(R.id.linearLayoutForWordGrids);
        // The two word grids are stacked in portrait and side by side in landscape.
        linearLayoutForWordGrids.setOrientation(res.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        
        setupStatGrid(res);
        
        // Runs after every view is found and before the first resetTest.
        onViewsReady();
        
        // Test data
        if(savedInstanceState == null) {
            resetTest();
        } else {
            // Last test is lost on screen rotation
            if(phase == 1 && autoNext && currentSubstep == 1) {
                // onSaveInstanceState removed the pending nextRunnable, so without this reset the
                // restored screen would stay on a finished correct answer.
                resetTest();
            }
        }
    }

    /**
     * Uses the item height dimension as the item width and clamps both sizes, e.g. a width of 0 px
     * becomes 2 and a spacing of 0 px becomes 1; statistic may still be null here, and updateStat
     * hides the grid then.
     */
    private void setupStatGrid(Resources res) {
        statGrid = findViewById(R.id.statGrid);

        int rawStatGridItemWidth = res.getDimensionPixelSize(R.dimen.stat_grid_item_height);
        int statGridItemWidth = rawStatGridItemWidth < 2 ? 2 : rawStatGridItemWidth;

        int rawStatGridItemSpace = res.getDimensionPixelSize(R.dimen.stat_grid_item_spacing);
        int statGridItemSpace = rawStatGridItemSpace < 1 ? 1 : rawStatGridItemSpace;
        
        statAdapter = new StatAdapter(this, statGridItemWidth);
        statAdapter.setStatistic(statistic);
        statGrid.setAdapter(statAdapter);
        statGrid.setVerticalSpacing(statGridItemSpace);
        statGrid.setHorizontalSpacing(statGridItemSpace);
        statGrid.setNumColumns(getGridColumns());
    }
    
    protected abstract void onViewsReady();
    
    /**
     * Clears the answer and histories, asks the subclass for a new lesson and deals its first two
     * groups; the counters and currentSubstep are not reset here.
     */
    private void resetTest() {
        positionHistory.clear();
        steps.clear();
        groupHistory.clear();
        foreignWords.clear();
        foreignInput.setText(null);        
        currentStep = 1;
        phase = 0;

        testMethod = TestMethod.ByWordWithGroups; 
        
        // Reseeding from the clock on every test also changes the praise lines and the option
        // windows chosen by buildOptions.
        random = new Random(System.currentTimeMillis()); 
        
        loadWordGroups();

        if(testMethod == TestMethod.ByWordWithGroups) {            
            leftGroup = wordGroups.get(0);
            rightGroup = wordGroups.get(1);
        }
    }

    protected void loadLesson(Phrase phrase, Hashtable<String, String[]> wordHints) throws Exception {
        String nativeText = phrase.getText(Program.getLanguage());
        nativeAnswer = nativeText;
        endSymbol = nativeText.charAt(nativeText.length() - 1);

        ArrayList<LessonLexer.Token> tokens = new LessonLexer().tokenize(phrase.getText(Lang.de));
        Sentence answerBuilder = new Sentence();
        for(LessonLexer.Token token : tokens) {
            if(token.type.equals(LessonLexer.TokenType.SimpleWord)) {
                answerBuilder.append(token.text);
            }
        }
        foreignAnswer = answerBuilder.finish(endSymbol);

        // When wordHints is null, wordGroups keeps whatever it held before.
        if(wordHints != null) {
            testMethod = TestMethod.ByWordWithGroups;
            wordGroups = new ArrayList<WordGroup>();
            int keyId = 0;
            for(int i = 0; i < tokens.size(); ++i) {
                LessonLexer.Token token = tokens.get(i);
                String word = token.text;
                WordGroup group = new WordGroup();
                // Each token's text is the key into wordHints; a token without an entry aborts the
                // lesson with an exception.
                if((group.words = wordHints.get(word)) == null) {
                    throw new Exception("The key '" + word + "' is not found");
                }
                // Arrays.asList is backed by the array, so this shuffles the array stored in
                // wordHints itself before four options are cut from it.
                Collections.shuffle(Arrays.asList(group.words));
                group.words = buildOptions(group.words, word, 4);

                // Link a key word group with the group right after it
                LessonLexer.TokenType keyWord = LessonLexer.TokenType.KeyWord;
                // Key words are numbered 1, 2, … in order, and the token right after a key word
                // gets that number as followsKeyId; e.g. tokens [K, F, X] with K a key word give
                // K.keyId = 1 and F.followsKeyId = 1, which advanceStep and goBack use to pair
                // them.
                if(token.type.equals(keyWord)) {
                    keyId++;
                    group.keyId = keyId;
                }
                if(i > 0 && tokens.get(i - 1).type.equals(keyWord)) {
                    group.followsKeyId = keyId;
                }
                wordGroups.add(group);
            }
            // The group marked here sets phase 1 when picked in advanceStep.
            wordGroups.get(wordGroups.size() - 1).isLast = true;
        }
    }

    /**
     * A null phrase clears the context line shown by updateUi.
     */
    protected void loadContextText(Phrase phrase) {
        if(phrase == null) {
            contextText = null;
        } else {
            contextText = phrase.getText(Program.getLanguage());
        }
    }
    
    /**
     * Builds both lines of the error report: words in the learner's answer that should go get the
     * error colour and a strikethrough, changed words only the colour; in the expected answer,
     * changed words get the correct-answer colour and missing words that colour plus an underline.
     */
    private void showDiff() {
        SpannableStringBuilder userMarked = new SpannableStringBuilder();
        for(int i = 0; i < userErrors.size(); ++i) {
            DiffEntry e = userErrors.get(i);
            int start = userMarked.length();
            userMarked.append(e.word);
            if(DiffType.DELETE.equals(e.type)) {
                userMarked.setSpan(new ForegroundColorSpan(0xffcc0000), start, userMarked.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                userMarked.setSpan(new StrikethroughSpan(), start, userMarked.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if(DiffType.CHANGE.equals(e.type)) {
                userMarked.setSpan(new ForegroundColorSpan(0xffcc0000), start, userMarked.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            userMarked.append(' ');
        }
        setEndSymbol(userMarked);

        SpannableStringBuilder correctMarked = new SpannableStringBuilder();
        for(int i = 0; i < correctErrors.size(); ++i) {
            DiffEntry e = correctErrors.get(i);
            int start = correctMarked.length();
            correctMarked.append(e.word);
            if(DiffType.CHANGE.equals(e.type)) {
                correctMarked.setSpan(new ForegroundColorSpan(0xff009900), start, correctMarked.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if(DiffType.INSERT.equals(e.type)) {
                correctMarked.setSpan(new ForegroundColorSpan(0xff009900), start, correctMarked.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                correctMarked.setSpan(new UnderlineSpan(), start, correctMarked.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            correctMarked.append(' ');
        }
        setEndSymbol(correctMarked);
        
        foreignInput.setText(userMarked);
        rightAnswerText.setText(correctMarked);
    }

    /**
     * Match voice recognized text to expected answer
     * @param recognized Recognized options
     * @return The most suitable variant
     */
    private String matchRecognized(ArrayList<String> recognized) {
        try {
            // Trivial match
            for(int i = 0; i < recognized.size(); ++i) {
                if(WordMatcher.matchesPhrase(recognized.get(i), foreignAnswer)) {
                    return recognized.get(i);
                }
            }
            
            // Parse expected answer
            ArrayList<String> expectedWords = new LessonLexer().extractSimpleWords(foreignAnswer);
          
            // Build allowed text word-by-word
            Sentence builder = new Sentence();
            
            // Sized to the number of alternatives so each one is parsed at most once, lazily, and
            // cached by index.
            Vector<ArrayList<String>> parsedAlternatives = new Vector<ArrayList<String>>();
            parsedAlternatives.setSize(recognized.size());
            
            for(int expectedPos = 0; expectedPos < expectedWords.size(); ++expectedPos) {                
                boolean foundMatch = false;
                for(int alternative = 0; alternative < recognized.size(); ++alternative) {
                    try {
                        ArrayList<String> parsedAlternative = parsedAlternatives.get(alternative);
                        if(parsedAlternative == null) {
                            parsedAlternative = new LessonLexer().extractSimpleWords(recognized.get(alternative));
                            parsedAlternatives.set(alternative, parsedAlternative);
                        }
                        
                        if(parsedAlternative.size() > expectedPos) {
                            if(WordMatcher.matchesWord(parsedAlternative.get(expectedPos), expectedWords.get(expectedPos))) {
                                foundMatch = true;
                                builder.append(parsedAlternative.get(expectedPos));
                                break;
                            }
                        }
                    } catch(Exception ex) {
                        // skip alternatives that cannot be parsed
                    }
                }
                
                // A position with no match falls back to the first alternative's word; extra words
                // past the expected length are dropped, and if the first alternative could not be
                // parsed the null entry throws here and the outer catch returns it unchanged.
                if(!foundMatch && parsedAlternatives.get(0).size() > expectedPos) {
                    builder.append(parsedAlternatives.get(0).get(expectedPos));
                }               
            }
            
            return builder.finish(endSymbol);
            
        } catch(Exception ex) {
            return recognized.get(0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The whole recognized phrase becomes one answer entry and the test jumps straight to
        // phase 1, substep 0, so the learner taps to check; no group history is pushed, so goBack
        // undoes it by popping the step and the word alone.
        if (requestCode == VoiceInput.REQUEST_CODE && resultCode == RESULT_OK) {
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (matches.size() > 0) {
                String guess = matchRecognized(matches);
                
                foreignWords.add(guess);
                steps.add(currentStep);
                phase = 1;
                currentSubstep = 0;
                
                boolean autoCheck_tmp = autoCheck; 
                autoCheck = false;
                updateUi();
                autoCheck = autoCheck_tmp;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() {
        // No pick yet asks to exit; a shown result starts the next test; otherwise Back undoes the
        // last pick.
        if(steps.size() == 0) {
            confirmExit();
        } else if(phase == 1 && currentSubstep != 0) {
            resetTest();
            updateUi();
        } else {
            goBack(true);
            updateUi();
        }
    }

    /**
     * Go back in step history
     * @param removeWord whether to remove word (if entered)
     */
    private void goBack(boolean removeWord) {
        // Does nothing without history, and does nothing while a result is shown, so a checked
        // answer cannot be edited.
        if (steps.size() == 0){
            return;
        }
        if (phase == 1  && currentSubstep != 0){
            return;
        }

        int previousStep = steps.remove(steps.size() - 1);
        currentStep = previousStep; 

        if(removeWord) {
            foreignWords.remove(foreignWords.size() - 1);
        }
        
        // Voice answers push no positions, so only the step and the word are undone for them.
        if (testMethod == TestMethod.ByWordWithGroups && !positionHistory.isEmpty())
        {
            int lastPosition = positionHistory.remove(positionHistory.size() - 1);
            WordGroup lastGroup = groupHistory.remove(groupHistory.size() - 1);
            if (lastPosition == 0){
                leftGroup = lastGroup; 
            } else {
                rightGroup = lastGroup;
            }
            // A key word group that advanceStep consumed without a word sits right after its
            // follower in the history; undoing it also undoes the follower, with removeWord false
            // because only the follower's word was added, e.g. history [F, K] loses both groups
            // but only one word.
            if (!positionHistory.isEmpty() && lastGroup.keyId != 0){
                WordGroup lastGroupTmp = groupHistory.get(groupHistory.size() - 1);
                if (lastGroupTmp.followsKeyId == lastGroup.keyId){
                    goBack(false);
                }
            }            
        }
        // Any undo returns to building, even from a complete answer.
        phase = 0;
    }

    /**
     * Consumes the group shown on side position (0 left, 1 right) and deals the next group into
     * that side; when the picked group follows the key word group still shown on the other side,
     * that group is consumed too, without adding its word. E.g. groups [K, F, X] with K left and F
     * right: picking F deals X to the right, then consumes K and leaves the left empty.
     */
    private void advanceStep(int position) {
        boolean advance = false;
        positionHistory.add(position);
        if (position == 0){
            // isLast is tested before the group is replaced, so picking the final group completes
            // the answer even if the other grid still holds a group.
            if (leftGroup.isLast){
                phase = 1;
            }
            if (leftGroup != null && rightGroup != null && leftGroup.followsKeyId != 0){
                if (leftGroup.followsKeyId == rightGroup.keyId){
                    advance = true;
                }                
            }
            nextStep();
            groupHistory.add(leftGroup);
            leftGroup = currentStep < wordGroups.size() ? wordGroups.get(currentStep) : null;
            if (advance && rightGroup != null){
                advanceStep(1);
            }
            
        } else {
            if (rightGroup.isLast){
                phase = 1;
            }
            if (leftGroup != null && rightGroup != null && rightGroup.followsKeyId != 0){
                if (rightGroup.followsKeyId == leftGroup.keyId){
                    advance = true;
                }                
            }
            nextStep();
            groupHistory.add(rightGroup);
            rightGroup = currentStep < wordGroups.size() ? wordGroups.get(currentStep) : null;
            if (advance && leftGroup != null){
                advanceStep(0);
            }
        }
    }

    /**
     * Pushes the step before incrementing, so goBack can restore it; e.g. with three groups, the
     * third pick raises currentStep from 3 to 4 and sets phase 1.
     */
    private void nextStep() {
        steps.add(currentStep);
        currentStep++;
        if (currentStep > wordGroups.size()){
            phase = 1;
        }
    }

    /**
     * Diffs the parsed learner answer against the parsed expected answer; an empty diff means
     * correct, otherwise both words lists become the error report, typed by each diff operation's
     * index ranges.
     */
    private void checkAnswer(){
        String correctAnswer = foreignAnswer;
        boolean isAnswerCorrect = false;
        
        do {
            try {
                String userAnswer = buildForeignText();
                ArrayList<String> parsedUserAnswer = new LessonLexer().extractSimpleWords(userAnswer);
                ArrayList<String> parsedCorrectAnswer = new LessonLexer().extractSimpleWords(correctAnswer);

                List<DiffOp> diff = Differ.diff(parsedUserAnswer, parsedCorrectAnswer);
                // Capitalizing first words happens after the diff, so it only changes how the
                // report looks, not the result.
                boolean noDifferences = diff.isEmpty();

                // Capitalize start of phrases
                if(!noDifferences) {
                    // An empty answer, such as a voice answer with no words, has no first word.
                    if(!parsedUserAnswer.isEmpty()) {
                        parsedUserAnswer.set(0, capitalize(parsedUserAnswer.get(0)));
                    }
                    parsedCorrectAnswer.set(0, capitalize(parsedCorrectAnswer.get(0)));
                    // Init error report
                    userErrors = new ArrayList<DiffEntry>();
                    for(String w : parsedUserAnswer) {
                        userErrors.add(new DiffEntry(w));
                    }
                    correctErrors = new ArrayList<DiffEntry>();
                    for(String w : parsedCorrectAnswer) {
                        correctErrors.add(new DiffEntry(w));
                    }
                    
                    // Mark errors
                    for(DiffOp op : diff) {
                        // DELETE marks words of the learner's answer only, INSERT only words of
                        // the expected answer, CHANGE marks both ranges.
                        DiffType type = op.type;
                        if(DiffType.DELETE.equals(type)) {
                            for(int i = 0; i < op.firstCount; ++i) {
                                userErrors.get(op.firstIndex + i).type = type;
                            }
                        } else if(DiffType.CHANGE.equals(type)) {
                            for(int i = 0; i < op.firstCount; ++i) {
                                userErrors.get(op.firstIndex + i).type = type;
                            }
                            for(int i = 0; i < op.secondCount; ++i) {
                                correctErrors.get(op.secondIndex + i).type = type;
                            }
                        } else if(DiffType.INSERT.equals(type)) {
                            for(int i = 0; i < op.secondCount; ++i) {
                                correctErrors.get(op.secondIndex + i).type = type;
                            }
                        }
                    }
                    
                } else {
                    isAnswerCorrect = true;
                }
            } catch(Exception ex) {
                // A parse failure shows the exception text in place of the native phrase and
                // counts as a wrong answer with an empty report.
                nativeAnswer = "Ошибка при разборе ответа: " + ex.getMessage();
                // No report of an earlier answer is shown for this one.
                userErrors = new ArrayList<DiffEntry>();
                correctErrors = new ArrayList<DiffEntry>();
            }
        } while(false);

        if(isAnswerCorrect) {
            markCorrect();
            updateUi();
            
            if(autoNext) {
                boolean postponeNext = false;
                if(speakFeedback) {
                    // When speak returns true it runs nextRunnable itself after speaking;
                    // otherwise the next test comes after a fixed 1.5 s delay.
                    postponeNext = SpeechManager.getInstance().speak(foreignAnswer, nextRunnable);
                }
                if(!postponeNext) {
                    int delay = 1500;
                    foreignInput.postDelayed(nextRunnable, delay);
                }
            } else {
                if(speakFeedback) {
                    SpeechManager.getInstance().speak(foreignAnswer, null);
                }
                updateUi();    
            }
        } else {
            markWrong();
            updateUi();
            if(speakFeedback) {
                SpeechManager.getInstance().speak(foreignAnswer, null);
            }
        }
    }

    /**
     * Upper-cases only the first character; an empty string comes back unchanged.
     */
    private String capitalize(String s){
        StringBuilder tmp = new StringBuilder(s);

        if (tmp.length() > 0)
            tmp.setCharAt(0, Character.toUpperCase(tmp.charAt(0)));

        return tmp.toString();
    }

    /**
     * Number of stat cells per row: 20 in portrait, 50 in landscape.
     */
    private int getGridColumns() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                ? 20
                : 50;            
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        String selectedWord = (String)adapterView.getItemAtPosition(position);

        if(testMethod == TestMethod.ByWordWithGroups) {
            foreignWords.add(selectedWord); 
            if(speakChoices) {
                SpeechManager.getInstance().speak(selectedWord, null);
            }
            int pos = adapterView.equals(leftWordGrid) ? 0 : 1;                
            advanceStep(pos);
        }
        if(phase == 1) {
            if(autoCheck) {
                checkAnswer();
            } else {
                // Without autoCheck the complete answer waits in substep 0 for a tap on the main
                // layout or an undo.
                currentSubstep = 0;
                updateUi();
            }

        } else {
            updateUi();
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        updateUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateUi();
        // The speech engine is set up only when a speech option is on, with the locale set before
        // init.
        if(speakChoices || speakFeedback) {
            SpeechManager.locale = Locale.GERMAN;
            SpeechManager.getInstance().init(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            foreignInput.removeCallbacks(nextRunnable);
            super.onSaveInstanceState(outState);
            outState.putStringArrayList("foreignWords", foreignWords);
            outState.putIntegerArrayList("steps", steps);
            outState.putString("nativeVerificationText", nativeAnswer);
            outState.putString("foreignVerificationText", foreignAnswer);
            outState.putInt("currentStep", currentStep);
            outState.putInt("phase", phase);
            outState.putInt("currentSubstep", currentSubstep);
            outState.putInt("counterGood", counterGood);
            outState.putInt("counterBad", counterBad);
            outState.putInt("testMethod", testMethod.ordinal());
            outState.putParcelableArrayList("userAnswerErrorReport", userErrors);
            outState.putParcelableArrayList("correctAnswerErrorReport", correctErrors);
            outState.putParcelableArrayList("wordGroups", wordGroups);
            outState.putParcelableArrayList("wordGroupsHistory", groupHistory);
            outState.putParcelable("wordGroup1", leftGroup);
            outState.putParcelable("wordGroup2", rightGroup);
            outState.putIntegerArrayList("positionHistory", positionHistory);
            outState.putChar("endSymbol", endSymbol);
            outState.putByteArray("statistic", statistic);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Shuts the shared speech engine down together with the activity.
        SpeechManager.getInstance().shutdown();
        super.onDestroy();
    }

    /**
     * Redraws every view from the fields: optional texts are hidden first and then shown per phase
     * and substep, and a complete answer hides both grids; the AND masks keep the colour but lower
     * its alpha byte.
     */
    private void updateUi(){
        updateStat();

        // Default layout 
        okText.setVisibility(View.GONE);
        rightAnswerText.setVisibility(View.GONE);        
        hintText.setVisibility(View.GONE);

        nativeContextText.setText(contextText);
        nativeText.setText(nativeAnswer);
        foreignInput.setText(buildForeignText());
        nativeContextText.setTextColor(contentColor & 0xafffffff);
        nativeText.setTextColor(contentColor);

        if(phase != 1) {
            foreignInput.setTextColor(contentColor);
            foreignInput.setBackgroundDrawable(goodBackground);
            mainLayout.setClickable(false);
        } else {
            leftWordGrid.setVisibility(View.INVISIBLE);
            rightWordGrid.setVisibility(View.INVISIBLE);
    
            switch(currentSubstep) {
                case 0:
                    mainLayout.setClickable(true);
                    foreignInput.setBackgroundDrawable(goodBackground);
                    hintText.setVisibility(View.VISIBLE);
                    hintText.setText(getString(R.string.screen_hint_cancel));
                    break;
                case 1:
                    foreignInput.setTextColor(0xff009900);
                    foreignInput.setBackgroundDrawable(goodBackground);
                    okText.setText(okStrings[random.nextInt(okStrings.length)]);
                    okText.setVisibility(View.VISIBLE);
                    if(autoNext) {
                        mainLayout.setClickable(false);
                    } else {
                        mainLayout.setClickable(true);
                        hintText.setVisibility(View.VISIBLE);
                        hintText.setText(getString(R.string.screen_hint_next));
                    }
                    break;
               
                case 2:
                    nativeContextText.setTextColor(contentColor & 0x5fffffff);
                    nativeText.setTextColor(contentColor & 0x5fffffff);
                    rightAnswerText.setVisibility(View.VISIBLE);
                    foreignInput.setBackgroundDrawable(badBackground);
                    // Runs after the answer text has been set, and replaces it with the marked-up
                    // report.
                    showDiff();
                    mainLayout.setClickable(true);
                    hintText.setVisibility(View.VISIBLE);
                    hintText.setText(getString(R.string.screen_hint_next));
                    break;
            }
        }

        if(testMethod == TestMethod.ByWordWithGroups) {
            updateWordGrids();
        }

        updateForeignIcon();
        showResult();
    }
    
    /**
     * Picks the icon matching what foreignClickListener will do and widens the field's right
     * padding only when an icon is shown.
     */
    private void updateForeignIcon() {
        Drawable icon = null;
        if(phase == 1) {
            if(currentSubstep == 0) {
                icon = idleIcon;
            } else {
                if(speakFeedback) {
                    icon = answerIcon;
                } else {
                    icon = null;
                }
            }
        } else {
            if(currentStep == 1) {
                icon = startIcon;
            } else {
                icon = idleIcon;
            }
        }
        
        int padding = (int)getResources().getDimension(R.dimen.edit_padding);
        int paddingImage = icon == null ? padding : (int)getResources().getDimension(R.dimen.edit_padding_for_image);
        foreignImage.setImageDrawable(icon);
        foreignInput.setPadding(padding, padding, paddingImage, padding);        
    }

    /**
     * Invalidates the grid views so cells redraw from the new statistic.
     */
    private void updateStat() {
        if(statistic != null) {
            statGrid.setVisibility(View.VISIBLE);
            statAdapter.setStatistic(statistic);
            statGrid.invalidateViews();
            statGrid.invalidate();
        } else {
            statGrid.setVisibility(View.GONE);
        }
    }

    private void updateWordGrids(){
        // In phase 1 the grids stay as updateUi left them (invisible); otherwise setupGrid shows
        // them again.
        if(phase == 1) return;

        fillGrid(leftWordGrid, leftGroup);
        fillGrid(rightWordGrid, rightGroup);
    }

    /**
     * A null group hides the grid; the group is stored as the grid's tag and its words array backs
     * the adapter.
     */
    private void setupGrid(GridView wordGrid, WordGroup words, int minWordGridColumns){
        if(words == null){
            wordGrid.setVisibility(View.INVISIBLE);
            return;
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.word_grid_item, R.id.gridItemText, words.words);
        wordGrid.setAdapter(adapter);
        wordGrid.setTag(words);
        wordGrid.setVisibility(View.VISIBLE);
        wordGrid.setNumColumns(minWordGridColumns);
    }

    private void fillGrid(GridView gr, WordGroup words){
        setupGrid(gr, words, 2);
    }

    /**
     * Counts are passed on while building and after a wrong answer, so a correct answer's count
     * appears once the next test starts.
     */
    private void showResult() {
        if(phase == 1 && currentSubstep != 2) {
            return;
        }
        
        showResultCounts(counterGood, counterBad);
    }

    protected abstract void showResultCounts(int counterGood, int counterBad);

    /** Sets the statistic shown in the stat grid */
    protected void setStatistic(byte[] stat) {
        statistic = stat;
    }
    
    protected void markCorrect() {
        currentSubstep = 1;
        ++counterGood;
    }

    protected void markWrong() {
        currentSubstep = 2;
        ++counterBad;
    }

    /**
     * Takes a window of count consecutive words at a random start and makes sure the correct word
     * is among them; e.g. 6 words and count 4 give a start of 0 or 1 (nextInt(6 - 4)), and a
     * window without the word (compared ignoring case) has a random slot overwritten; fewer words
     * than count are all used, and an empty source throws from nextInt(0).
     */
    protected String[] buildOptions(String[] source, String sourceWord, int count) {
        int start = source.length > count ? random.nextInt(source.length - count) : 0; 
        int numWords = source.length < count ? source.length : count;
        String[] words = new String[numWords];
        
        boolean correctAnswerPlaced = false;
        for(int i = 0; i < words.length; ++i){
            words[i] = source[start + i];
            if(words[i].equalsIgnoreCase(sourceWord)) {
                correctAnswerPlaced = true;
            }
        }
        if(!correctAnswerPlaced) {
            words[random.nextInt(words.length)] = sourceWord;
        }
        
        return words;        
    }

    /**
     * An empty list throws from nextInt(0).
     */
    protected static <T> T randomItem(ArrayList<T> items) {
        return items.get(random.nextInt(items.size()));
    }
}
