/*
 * Runs a German sentence-building exercise. The native sentence is shown, and the learner builds
 * its German translation by tapping words from two grids of options, or by speaking it. The answer
 * is then checked, and a wrong one gets a word-by-word diff. loadLesson turns a lesson into word
 * groups, resetTest puts the first two groups in the grids, and each tap moves the tapped grid to
 * the next unused group through selectWordGroup until the answer is complete. Fields mode and
 * currentSubstep drive what updateView shows and what taps, Back and the input icon do, and
 * parallel history lists let undoStep roll choices back and are saved so the exercise survives
 * recreation.
 */
package com.braladex.polyglotgerman.lite.engine;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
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

import com.braladex.polyglotgerman.lite.Program;
import com.braladex.polyglotgerman.lite.R;
import com.braladex.polyglotgerman.lite.speech.SpeechManager;
import com.braladex.polyglotgerman.lite.speech.VoiceInput;
import com.braladex.polyglotgerman.lite.diff.Delta;
import com.braladex.polyglotgerman.lite.diff.DiffCalculator;
import com.braladex.polyglotgerman.lite.diff.WordMatcher;
import com.braladex.polyglotgerman.lite.grammar.Lang;
import com.braladex.polyglotgerman.lite.grammar.Sentence;
import com.braladex.polyglotgerman.lite.tools.DrawableUtils;
import com.braladex.polyglotgerman.lite.tools.ThemeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Vector;

public abstract class PolyglotBaseActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
  /**
   * Only one value is declared, so every check of testMethod takes the word-group path.
   */
  protected enum TestMethod {
    ByWordWithGroups,
  }

  // Global options
  protected static boolean checkAnswerOnClick = true;
  /**
   * These options are static, so every instance shares them and they are not written to the saved
   * Bundle; with autoNext a correct answer moves on by itself and the screen tap is disabled.
   */
  protected static boolean autoNext = true;
  /**
   * speakWordSelection speaks each tapped word; ttsEnabled speaks the reference answer after a
   * check and turns the input icon into a replay button.
   */
  protected static boolean speakWordSelection = false;
  protected static boolean ttsEnabled = false;


  // Main logic
  protected static Random random = new Random();

  protected String closeProgramQuestion;

  /**
   * Index of the next group in wordGroups to feed into a grid; it starts at 1 because groups 0 and
   * 1 are shown at once, and a value above the group count means the answer is complete.
   */
  protected int currentStep;

  /**
   * Modes:
   * 0 - input
   * 1 - verification
   */
  protected int mode = 0;

  /**
   * Three sub modes:
   * 0 - cancellation
   * 1 - correct answer
   * 2 - incorrect answer
   */
  private int currentSubstep;

  /**
   * The reference German sentence, built from the lesson's simple words and ending with endSymbol;
   * both checking and voice matching compare against it.
   */
  protected String foreignAnswer;
  protected String nativeVerificationText;

  /**
   * Words entered so far, in order; a voice answer is added as one entry holding the whole
   * recognized sentence.
   */
  private ArrayList<String> foreignWords = new ArrayList<String>();   // for TestMethod=ByWordWithGroups words array
  private String nativeContext = null;

  /**
   * Stack of currentStep values taken before each advance; its size is the number of undoable
   * steps, and Back leaves the screen only when it is empty.
   */
  private ArrayList<Integer> steps = new ArrayList<Integer>();

  /**
   * Last character of the native sentence, reused to end the German answer and both diff lines.
   */
  private char endSymbol;

  protected TestMethod testMethod = TestMethod.ByWordWithGroups;
  /**
   * Words of the learner's answer and of the reference, each tagged with the diff type that
   * showDiff colours; they are saved so the diff can be redrawn after recreation.
   */
  private ArrayList<DiffWord> userAnswerErrorReport;
  private ArrayList<DiffWord> correctAnswerErrorReport;

  // Rules for generation logic by word (groups)
  private ArrayList<WordGroup> wordGroups;
  /**
   * Groups in the order they were taken out of the grids, popped by undoStep to put each group
   * back where it was.
   */
  private ArrayList<WordGroup> wordGroupsHistory = new ArrayList<WordGroup>();
  /**
   * Groups now shown in wordsGrid1 and wordsGrid2; null once no group is left for that grid, which
   * hides it.
   */
  private WordGroup wordGroup1;
  private WordGroup wordGroup2;
  // to track a history of previous steps positions
  // (it needed as TestMethod=ByWordWithGroups can increase steps by two in a one go)
  private ArrayList<Integer> positionHistory = new ArrayList<Integer>();

  // statistics
  private int counterGood = 0;
  private int counterBad = 0;
  /**
   * Byte data handed to StatAdapter, set by a subclass; when null the statistic grid is hidden.
   */
  private byte[] statistic;

  /**
   * An empty list throws, since Random.nextInt needs a positive bound.
   */
  protected static <T> T pickRandom(ArrayList<T> values) {
    return values.get(random.nextInt(values.size()));
  }

  /**
   * Only the first character is upper-cased; an empty string comes back unchanged.
   */
  private String capitalize(String text) {
    StringBuilder sb = new StringBuilder(text);
    if (sb.length() > 0) {
      sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
    }

    return sb.toString();
  }

  /**
   * Receives the running totals of correct and wrong answers; reportStatisticsIfNeeded decides
   * when it is called.
   */
  protected abstract void reportCounters(int good, int bad);

  /**
   * Static, so it is shared across instances; it is read from the theme in each onCreate.
   */
  private static int contentColor;
  private TextView nativeTextContext;
  private TextView nativeText;
  private EditText foreignText;
  private ImageView foreignTextImage;
  private View mainLayout;
  private GridView wordsGrid1;
  private GridView wordsGrid2;
  private Drawable goodBackground;
  private Drawable badBackground;
  private String[] okStrings;
  private TextView rightText;
  private TextView okText;
  private TextView hintText;
  private Drawable micIcon;
  private Drawable backspaceIcon;
  private Drawable speakerIcon;
  private GridView statGrid;
  private StatAdapter statAdapter;

  /**
   * Item height and spacing come from dimensions and are held to at least 2 and 1 pixels, so a
   * zero dimension cannot collapse the cells.
   */
  private void setupStatGrid(Resources resources) {
    statGrid = (GridView)findViewById(R.id.statGrid);
    int min = resources.getDimensionPixelSize(R.dimen.stat_grid_item_height);
    if (min < 2) min=2;

    int diffMin = resources.getDimensionPixelSize(R.dimen.stat_grid_item_spacing);
    if (diffMin < 1) diffMin = 1;

    statAdapter = new StatAdapter(this, min);
    statAdapter.setStatistic(statistic);
    statGrid.setAdapter(statAdapter);
    statGrid.setVerticalSpacing(diffMin);
    statGrid.setHorizontalSpacing(diffMin);
    statGrid.setNumColumns(getGridColumns());
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // State is restored before the views are built, so these fields already hold the saved values
    // when initLesson runs and when the mode check at the end reads them; only a fresh start calls
    // resetTest.
    if (savedInstanceState != null) {
      restoreState(savedInstanceState);
    }

    super.onCreate(savedInstanceState);

    Resources resources = getResources();
    contentColor = ThemeUtils.getThemeColor(this, R.attr.theme_color_content);

    goodBackground = new ColorDrawable(ThemeUtils.getThemeColor(this, R.attr.theme_color_background_good));
    badBackground = new ColorDrawable(ThemeUtils.getThemeColor(this, R.attr.theme_color_background_bad));

    closeProgramQuestion = getString(R.string.close_program_question);

    okStrings = resources.getStringArray(R.array.okStrings);

    setContentView(R.layout.main);

    mainLayout = findViewById(R.id.mainLayout);
    mainLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // A tap checks an answer waiting in the cancellation state, and after a result starts a
        // new test; -1 matches none of the sub-mode cases.
        switch (currentSubstep) {
          case 0:
            checkAnswer();
            break;
          case 1:
          case 2:
            currentSubstep = -1;
            resetTest();
            break;
        }
        updateView();
      }
    });
    // The layout starts unclickable; updateView enables it only in verification states that wait
    // for a tap.
    mainLayout.setClickable(false);

    nativeTextContext = (TextView)findViewById(R.id.nativeTextContext);
    nativeTextContext.setTextColor(contentColor);

    nativeText = (TextView)findViewById(R.id.nativeText);
    nativeText.setTextColor(contentColor);

    foreignText = (EditText)findViewById(R.id.foreignText);
    foreignText.setTextColor(contentColor);
    foreignTextImage = (ImageView)findViewById(R.id.foreignTextImage);
    // With no key listener and no cursor the field cannot be typed into; it only shows the built
    // answer and reacts to taps like its icon.
    foreignText.setKeyListener(null);
    foreignText.setCursorVisible(false);
    foreignText.setOnClickListener(inputClickListener);
    foreignTextImage.setOnClickListener(inputClickListener);

    micIcon = DrawableUtils.getTintedDrawable(this, R.drawable.mic, 0xff999999);
    backspaceIcon = DrawableUtils.getTintedDrawable(this, R.drawable.backspace, 0xff999999);
    speakerIcon = DrawableUtils.getTintedDrawable(this, R.drawable.speaker, 0xff999999);

    rightText = (TextView)findViewById(R.id.rightText);
    okText = (TextView)findViewById(R.id.okText);
    hintText = (TextView)findViewById(R.id.hintText);

    wordsGrid1 = (GridView)findViewById(R.id.wordsGrid1);
    wordsGrid1.setOnItemClickListener(this);
    wordsGrid2 = (GridView)findViewById(R.id.wordsGrid2);
    wordsGrid2.setOnItemClickListener(this);

    LinearLayout linearLayoutWordGrids = (LinearLayout) findViewById(R.id.linearLayoutForWordGrids);
    // The two word grids sit one above the other in portrait and side by side in landscape.
    linearLayoutWordGrids.setOrientation(resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);

    setupStatGrid(resources);

    initLesson();

    // A correct answer waiting for auto-next would stay stuck after recreation, because
    // onSaveInstanceState removed the pending callback and the screen tap is disabled with
    // autoNext, so a new test replaces it.
    if (savedInstanceState == null) {
      resetTest();
    } else {
      if (mode == 1 && autoNext && currentSubstep == 1) {
        resetTest();
      }
    }
  }

  @Override
  protected void onDestroy() {
    SpeechManager.getInstance().release();
    super.onDestroy();
  }

  /**
   * Passing null clears the context line shown above the native sentence.
   */
  protected void setNativeContext(LessonSource lessonSource) {
    if (lessonSource == null) {
      nativeContext = null;
    } else {
      nativeContext = lessonSource.getText(Program.getLanguage());
    }
  }

  /**
   * The native text supplies the end symbol, so an empty one fails on charAt. The German text is
   * tokenized once; its simple words form the reference answer, and with a vocabulary every token
   * of any type becomes one word group whose options are looked up by the token text.
   */
  protected void loadLesson(LessonSource source, Hashtable<String, String[]> vocabulary) throws Exception {
    nativeVerificationText = source.getText(Program.getLanguage());

    endSymbol = nativeVerificationText.charAt(nativeVerificationText.length() - 1);

    LessonLexer lexer = new LessonLexer();
    String fullText = source.getText(Lang.de);
    List<LessonLexer.Token> tokens = lexer.tokenize(fullText);

    Sentence sentence = new Sentence();
    for (LessonLexer.Token token : tokens) {
      if (token.type.equals(LessonLexer.TokenType.SimpleWord)) {
        sentence.append(token.text);
      }
    }
    foreignAnswer = sentence.finish(endSymbol);

    if (vocabulary != null) {
      testMethod = TestMethod.ByWordWithGroups;
      wordGroups = new ArrayList<WordGroup>();
      int keywordIndex = 0;
      for (int i=0; i<tokens.size(); i++) {
        LessonLexer.Token token = tokens.get(i);
        String inputWord = token.text;
        WordGroup wordGroup = new WordGroup();

        // A token with no vocabulary entry aborts the whole load with an exception.
        wordGroup.words = vocabulary.get(inputWord);
        if (wordGroup.words == null) {
          throw new Exception("The key '" + inputWord + "' is not found");
        }
        // Arrays.asList is backed by the array, so shuffling the list reorders wordGroup.words
        // itself before options are cut from it.
        Collections.shuffle(Arrays.asList(wordGroup.words));
        wordGroup.words = pickOptions(wordGroup.words, inputWord, 4);
        // Keywords are numbered from 1 in order, and the token right after a keyword gets that
        // number as pairIndex. Example: tokens A, K, B with K a keyword give K keywordIndex 1 and
        // B pairIndex 1, while A keeps both at 0.
        if (token.type.equals(LessonLexer.TokenType.KeyWord)) {
          keywordIndex++;
          wordGroup.keywordIndex = keywordIndex;
        }
        if (i > 0) {
          if (tokens.get(i-1).type.equals(LessonLexer.TokenType.KeyWord)) {
            wordGroup.pairIndex = keywordIndex;
          }
        }
        wordGroups.add(wordGroup);
      }
      // The final group is flagged so that picking it switches to verification; an empty token
      // list makes this index -1 and throws.
      wordGroups.get(wordGroups.size() - 1).isLast = true;
    }
  }

  protected void setStatistic(byte[] value) {
    statistic = value;
  }

  /**
   * A window of optionsCount consecutive words starts at a random offset from 0 to length minus
   * count minus 1. If the selected word is not in the window (ignoring case), one random slot is
   * overwritten with it. Example: 7 words and count 4 give offsets 0 to 2 and words offset to
   * offset+3. With count or fewer words all are kept from offset 0, and an empty array throws at
   * nextInt(0).
   */
  protected String[] pickOptions(String[] inputWords, String selectedWord, int optionsCount) {
    boolean validated = false;
    int offset = inputWords.length > optionsCount ? random.nextInt(inputWords.length - optionsCount) : 0;
    String[] options = new String[inputWords.length < optionsCount ? inputWords.length : optionsCount];
    for (int i=0; i<options.length; i++) {
      options[i] = inputWords[i + offset];
      if (options[i].equalsIgnoreCase(selectedWord)) {
        validated = true;
      }
    }
    if (!validated) {
      options[random.nextInt(options.length)] = selectedWord;
    }
    return options;
  }

  protected abstract void initLesson();

  /**
   * Sub-mode 1 and the good counter change together; updateView reads the sub-mode to draw the
   * correct-answer screen.
   */
  protected void markSuccess() {
    currentSubstep = 1;
    counterGood++;
  }

  protected void markFailure() {
    currentSubstep = 2;
    counterBad++;
  }

  /**
   * Voice input is off unless a subclass overrides this; without it a tap on the microphone icon
   * does nothing.
   */
  protected boolean isVoiceEnabled() {
    return false;
  }

  /**
   * Column count for the statistic grid only; word grids use two columns.
   */
  private int getGridColumns() {
    return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 20 : 50;
  }

  /**
   * A null group hides the grid with INVISIBLE, keeping its space so the other grid does not move;
   * the group is stored as the grid's tag.
   */
  private void showWordGridWithColumns(GridView wordsGrid, WordGroup group, int columns) {
    if (group == null) {
      wordsGrid.setVisibility(View.INVISIBLE);
    } else {
      wordsGrid.setAdapter(new ArrayAdapter<String>(this, R.layout.word_grid_item, R.id.gridItemText, group.words));
      wordsGrid.setTag(group);
      wordsGrid.setVisibility(View.VISIBLE);
      wordsGrid.setNumColumns(columns);
    }
  }

  private void showWordGrid(GridView wordsGrid, WordGroup group) {
    showWordGridWithColumns(wordsGrid, group, 2);
  }

  /**
   * The step is pushed so undo can restore it. Example with 3 groups: currentStep goes 1, 2, 3,
   * and only the third pick makes it 4, above the count, switching to verification.
   */
  private void advanceStep() {
    steps.add(currentStep);
    currentStep++;
    if (currentStep > wordGroups.size()) {
      mode = 1;
    }
  }

  /**
   * The picked grid receives wordGroups[currentStep] after the advance, so both grids draw from
   * one shared sequence. Example with groups g0 to g3: g0 and g1 are shown; picking grid 1 puts g2
   * there, then picking grid 2 puts g3 there.
   */
  private void selectWordGroup(int index) {

    positionHistory.add(index);

    // Reaching the group flagged last ends input whatever currentStep is.
    if (index == 0) {
      if (wordGroup1.isLast) {
        mode = 1;
      }

      // A pair exists when the picked group follows a keyword shown in the other grid. hasPair is
      // computed before the grids change. The recursive call then advances the other grid as a
      // second step, recording a position, a step and a history entry but no word.
      boolean hasPair =
          wordGroup1 != null &&
          wordGroup2 != null &&
          wordGroup1.pairIndex != 0 &&
          wordGroup1.pairIndex == wordGroup2.keywordIndex;

      advanceStep();
      wordGroupsHistory.add(wordGroup1);

      wordGroup1 = currentStep < wordGroups.size() ? wordGroups.get(currentStep) : null;

      if (hasPair && wordGroup2 != null) {
        selectWordGroup(1);
      }
    } else {
      if (wordGroup2.isLast) {
        mode = 1;
      }

      boolean hasPair =
          wordGroup1 != null &&
          wordGroup2 != null &&
          wordGroup2.pairIndex != 0 &&
          wordGroup2.pairIndex == wordGroup1.keywordIndex;

      advanceStep();
      wordGroupsHistory.add(wordGroup2);

      wordGroup2 = currentStep < wordGroups.size() ? wordGroups.get(currentStep) : null;

      if (hasPair && wordGroup1 != null) {
        selectWordGroup(0);
      }
    }
  }

  /**
   * Undo is refused with no steps, and in verification unless still in the cancellation state.
   * Popping steps restores currentStep, and the position and group histories put the removed group
   * back into the grid it came from.
   */
  private void undoStep(boolean removeLast) {
    // removeLast is false when recursing, so only one word is removed
    if (steps.size() == 0 || mode == 1 && currentSubstep != 0) return;
    currentStep = steps.remove(steps.size() - 1);
    if (removeLast) {
      foreignWords.remove(foreignWords.size() - 1);
    }
    // A voice answer is one step with no position history, so it only removes its word.
    if (testMethod == TestMethod.ByWordWithGroups && !positionHistory.isEmpty()) {
      // return position history to original state
      int backIndex = positionHistory.remove(positionHistory.size() - 1);
      WordGroup group = wordGroupsHistory.remove(wordGroupsHistory.size() - 1);
      if (backIndex == 0) {
        wordGroup1 = group;
      } else {
        wordGroup2 = group;
      }

      // The extra undo runs when the restored group is a keyword and the group taken just before
      // it paired with it, matching the double advance in selectWordGroup.
      if (!positionHistory.isEmpty() &&
          group.keywordIndex != 0 &&
          wordGroupsHistory.get(wordGroupsHistory.size() - 1).pairIndex == group.keywordIndex) {
        // paired groups were advanced together, so both steps are undone
        undoStep(false);
      }
    }
    // Any completed undo returns to input mode, so a finished answer becomes editable again.
    mode = 0;
  }

  /**
   * Clears all per-answer state but keeps the counters. prepareWords runs after reseeding, and the
   * grids are then seeded from groups 0 and 1, so wordGroups must hold at least two groups by
   * then.
   */
  private void resetTest() {
    positionHistory.clear();
    steps.clear();
    wordGroupsHistory.clear();
    foreignWords.clear();
    foreignText.setText(null);

    currentStep = 1;
    mode = 0;

    testMethod = TestMethod.ByWordWithGroups;
    random = new Random(System.currentTimeMillis());
    prepareWords();

    if (testMethod == TestMethod.ByWordWithGroups) {
      wordGroup1 = wordGroups.get(0);
      wordGroup2 = wordGroups.get(1);
    }
  }

  /**
   * Counters are reported during input and after a wrong answer, but not in the cancellation state
   * or after a correct one.
   */
  private void reportStatisticsIfNeeded() {
    if (mode != 1 || currentSubstep == 2) { // during input or after a wrong answer
      reportCounters(counterGood, counterBad);
    }
  }

  /**
   * The icon shows what a tap on the field does in inputClickListener. It is a microphone before
   * any word, a backspace to undo during input or cancellation, and a speaker after a result when
   * speech is on; otherwise there is none. The right padding widens only when an icon is shown so
   * text does not run under it.
   */
  private void updateForeignImage() {
    Drawable drawable = null;
    if (mode == 1) {
      if (currentSubstep == 0) {
        drawable = backspaceIcon;
      } else {
        if (ttsEnabled) {
          drawable = speakerIcon;
        }
      }
    } else {
      if (currentStep == 1) {
        drawable = micIcon;
      } else {
        drawable = backspaceIcon;
      }
    }
    Resources resources = getResources();
    int padding = (int)resources.getDimension(R.dimen.edit_padding);
    int extraPadding = drawable == null ? padding :
        (int)resources.getDimension(R.dimen.edit_padding_for_image);
    foreignTextImage.setImageDrawable(drawable);
    foreignText.setPadding(padding, padding, extraPadding, padding);
  }

  /**
   * In verification the grids stay hidden as updateView set them.
   */
  private void updateWordGrids() {
    if (mode != 1) {
      showWordGrid(wordsGrid1, wordGroup1);
      showWordGrid(wordsGrid2, wordGroup2);
    }
  }

  /**
   * The first variant WordMatcher accepts as the whole answer is returned. Otherwise an answer is
   * assembled per reference position i from the i-th word of the first variant whose i-th word
   * matches, or else the first variant's i-th word if it has one. Example: if variant 0 matches
   * words 1 and 2 and only variant 1 matches word 3, two words come from variant 0 and one from
   * variant 1. The result never has more words than the reference, and an exception escaping the
   * loop returns the first variant.
   */
  private String findMatchingAnswer(ArrayList<String> voiceVariants) {
    try {
      for (int i=0; i<voiceVariants.size(); i++) {
        if (WordMatcher.matches(voiceVariants.get(i), foreignAnswer)) {
          return voiceVariants.get(i);
        }
      }
      ArrayList<String> simpleWords = new LessonLexer().extractSimpleWords(foreignAnswer);
      Sentence sentence = new Sentence();
      // Variant word lists are tokenized lazily and cached by index; setSize fills the slots with
      // null.
      Vector<ArrayList<String>> allWords = new Vector<ArrayList<String>>();
      allWords.setSize(voiceVariants.size());
      for (int i=0; i<simpleWords.size(); i++) {
        boolean found = false;
        for (int k=0; k<voiceVariants.size(); k++) {
          try {
            ArrayList<String> words = allWords.get(k);
            if (words == null) {
              words = new LessonLexer().extractSimpleWords(voiceVariants.get(k));
              allWords.set(k, words);
            }
            if (words.size() > i &&
                WordMatcher.matchesWord(words.get(i), simpleWords.get(i))) {
              found = true;
              sentence.append(words.get(i));
              break;
            }
          } catch (Exception e) {
            // catch is not to interrupt foreach cycle
          }
        }
        if (!found) {
          // fall back to the first variant
          if (allWords.get(0).size() > i) {
            sentence.append(allWords.get(0).get(i));
          }
        }
      }

      return sentence.finish(endSymbol);
    }
    catch(Exception e) {
      return voiceVariants.get(0);
    }
  }

  /**
   * A recognized sentence becomes one entry in foreignWords and one step with no position history,
   * and the screen goes straight to the cancellation state, where a tap checks it and the input
   * icon undoes it.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 30464 &&
      resultCode == RESULT_OK) {
      ArrayList<String> voiceVariants = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
      if (voiceVariants.size() > 0) {
        String variant = findMatchingAnswer(voiceVariants);
        foreignWords.add(variant);
        steps.add(currentStep);
        mode = 1;
        currentSubstep = 0;
        boolean oldCheckAnswerOnClick = checkAnswerOnClick;
        checkAnswerOnClick = false;
        updateView();
        checkAnswerOnClick = oldCheckAnswerOnClick;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Keys mirror onSaveInstanceState, with foreignAnswer stored under foreignVerificationText; a
   * failure partway keeps the fields read so far and leaves the rest unchanged.
   */
  private void restoreState(Bundle inState) {
    try {
      foreignWords = inState.getStringArrayList("foreignWords");
      steps = inState.getIntegerArrayList("steps");
      nativeVerificationText = inState.getString("nativeVerificationText");
      foreignAnswer = inState.getString("foreignVerificationText");
      currentStep = inState.getInt("currentStep");
      mode = inState.getInt("mode");
      currentSubstep = inState.getInt("currentSubstep");
      counterGood = inState.getInt("counterGood");
      counterBad = inState.getInt("counterBad");
      // The method is stored by ordinal, so reordering the enum would change what saved states
      // mean.
      testMethod = TestMethod.values()[inState.getInt("testMethod")];
      userAnswerErrorReport = inState.getParcelableArrayList("userAnswerErrorReport");
      correctAnswerErrorReport = inState.getParcelableArrayList("correctAnswerErrorReport");
      wordGroups = inState.getParcelableArrayList("wordGroups");
      wordGroupsHistory = inState.getParcelableArrayList("wordGroupsHistory");
      wordGroup1 = inState.getParcelable("wordGroup1");
      wordGroup2 = inState.getParcelable("wordGroup2");
      positionHistory = inState.getIntegerArrayList("positionHistory");
      endSymbol = inState.getChar("endSymbol");
      statistic = inState.getByteArray("statistic");
    } catch(Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Saves everything needed to redraw the current answer, the grids and the undo history, so the
   * same exercise continues after recreation.
   */
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    try {
      // Stop the pending auto-next callback
      foreignText.removeCallbacks(nextStepRunnable);

      super.onSaveInstanceState(outState);

      outState.putStringArrayList("foreignWords", foreignWords);
      outState.putIntegerArrayList("steps", steps);
      outState.putString("nativeVerificationText", nativeVerificationText);
      outState.putString("foreignVerificationText", foreignAnswer);
      outState.putInt("currentStep", currentStep);
      outState.putInt("mode", mode);
      outState.putInt("currentSubstep", currentSubstep);
      outState.putInt("counterGood", counterGood);
      outState.putInt("counterBad", counterBad);
      outState.putInt("testMethod", testMethod.ordinal());
      outState.putParcelableArrayList("userAnswerErrorReport", userAnswerErrorReport);
      outState.putParcelableArrayList("correctAnswerErrorReport", correctAnswerErrorReport);
      outState.putParcelableArrayList("wordGroups", wordGroups);
      outState.putParcelableArrayList("wordGroupsHistory", wordGroupsHistory);
      outState.putParcelable("wordGroup1", wordGroup1);
      outState.putParcelable("wordGroup2", wordGroup2);
      outState.putIntegerArrayList("positionHistory", positionHistory);
      outState.putChar("endSymbol", endSymbol);
      outState.putByteArray("statistic", statistic);
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    updateView();
  }

  /**
   * Speech is set up for German only when word or answer speaking is on; onDestroy releases it.
   */
  @Override
  protected void onResume() {
    super.onResume();
    updateView();

    if (speakWordSelection || ttsEnabled) {
      SpeechManager.locale = Locale.GERMAN;
      SpeechManager.getInstance().init(this);
    }
  }

  /**
   * Back undoes one word during input or cancellation, starts a new test after a result, and asks
   * before leaving only when nothing is entered.
   */
  @Override
  public void onBackPressed() {
    if (steps.size() == 0) {
      confirmExit();
    } else {
      if (mode == 1 && currentSubstep != 0) {
        resetTest();
        updateView();
      } else {
        undoStep(true);
        updateView();
      }
    }
  }

  /**
   * Yes calls the superclass onBackPressed, bypassing this class's override so the activity
   * closes; No only dismisses the dialog.
   */
  protected void confirmExit() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(getString(R.string.exit))
        .setMessage(closeProgramQuestion)
        .setIcon(android.R.drawable.ic_dialog_alert);
    builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        PolyglotBaseActivity.super.onBackPressed();
      }
    });
    builder.setNegativeButton(getString(R.string.no), null).show();
  }

  private void startVoiceInput() {
    if (isVoiceEnabled()) {
      VoiceInput.language = "de-DE";
      VoiceInput.startRecognition(this, 10);
    }
  }

  /**
   * With no statistic the grid is GONE and takes no space; otherwise the adapter gets the current
   * array and the grid redraws.
   */
  private void updateStatistic() {
    if (statistic != null) {
      statGrid.setVisibility(View.VISIBLE);
      statAdapter.setStatistic(statistic);
      statGrid.invalidateViews();
      statGrid.invalidate();
    } else {
      statGrid.setVisibility(View.GONE);
    }
  }

  /**
   * Rebuilds the screen from state in a fixed order: hide the result texts, set texts and default
   * colours, then apply the mode-specific look, which may overwrite the answer with the diff, then
   * update the grids, the icon and the counters.
   */
  private void updateView() {
    updateStatistic();

    okText.setVisibility(View.GONE);
    rightText.setVisibility(View.GONE);
    hintText.setVisibility(View.GONE);

    nativeTextContext.setText(nativeContext);
    nativeText.setText(nativeVerificationText);

    foreignText.setText(buildAnswerText());
    // Masking with 0xafffffff keeps the colour and caps its alpha: an opaque 0xff alpha becomes
    // 0xaf, so the context line is dimmed.
    nativeTextContext.setTextColor(contentColor & 0xafffffff);
    nativeText.setTextColor(contentColor);

    switch (mode) {
      case 1: // Verification
        wordsGrid1.setVisibility(View.INVISIBLE);
        wordsGrid2.setVisibility(View.INVISIBLE);
        switch (currentSubstep) {
          case 0: // Cancellation
            mainLayout.setClickable(true);
            foreignText.setBackgroundDrawable(goodBackground);
            hintText.setVisibility(View.VISIBLE);
            hintText.setText(getString(R.string.screen_hint_cancel));
            break;
          case 1: // The correct answer
            foreignText.setTextColor(0xff009900);
            foreignText.setBackgroundDrawable(goodBackground);
            okText.setText(okStrings[random.nextInt(okStrings.length)]);
            okText.setVisibility(View.VISIBLE);
            if (autoNext) {
              mainLayout.setClickable(false);
            } else {
              mainLayout.setClickable(true);
              hintText.setVisibility(View.VISIBLE);
              hintText.setText(getString(R.string.screen_hint_next));
            }
            break;
          case 2: // Incorrect answers
            // A 0x5f alpha dims both native lines further after a wrong answer so the diff stands
            // out.
            nativeTextContext.setTextColor(contentColor & 0x5fffffff);
            nativeText.setTextColor(contentColor & 0x5fffffff);
            rightText.setVisibility(View.VISIBLE);
            foreignText.setBackgroundDrawable(badBackground);
            showDiff();

            mainLayout.setClickable(true);
            hintText.setVisibility(View.VISIBLE);
            hintText.setText(getString(R.string.screen_hint_next));
            break;
        }
        break;
      default:
        foreignText.setTextColor(contentColor);
        foreignText.setBackgroundDrawable(goodBackground);
        mainLayout.setClickable(false);
    }

    if (testMethod == TestMethod.ByWordWithGroups) {
      updateWordGrids();
    }

    updateForeignImage();
    reportStatisticsIfNeeded();
  }

  /**
   * Posted after a correct answer with autoNext, either as the speech completion callback or with
   * a delay; the mode check keeps it from resetting a test that was already left.
   */
  private Runnable nextStepRunnable = new Runnable() {
    @Override
    public void run() {
      if (mode == 1) {
        resetTest();
        updateView();
      }
    }
  };

  /**
   * Compares the built answer with the reference word by word; no deltas means correct. Otherwise
   * DELETE marks extra words in the learner's answer, INSERT marks missing words in the reference,
   * and CHANGE marks both ranges, by each delta's positions and sizes. Example: for "Ich bin"
   * against "Ich bin hier", a single INSERT of size 1 at reference position 2 marks only "hier".
   */
  private void checkAnswer() {
    boolean correctAnswer;
    try {
      ArrayList<String> myItems = new LessonLexer().extractSimpleWords(buildAnswerText());
      ArrayList<String> referenceItems = new LessonLexer().extractSimpleWords(foreignAnswer);
      List<Delta> deltas = DiffCalculator.calculate(myItems, referenceItems);
      correctAnswer = deltas.isEmpty();
      if (!correctAnswer) {
        // An empty answer, such as a voice answer with no words, has no first word.
        if (!myItems.isEmpty()) {
          myItems.set(0, capitalize(myItems.get(0)));
        }
        // First words are capitalized only for display in the diff, after the comparison is done.
        referenceItems.set(0, capitalize(referenceItems.get(0)));

        userAnswerErrorReport = new ArrayList<DiffWord>();
        for (String myItem : myItems) {
          userAnswerErrorReport.add(new DiffWord(myItem));
        }
        correctAnswerErrorReport = new ArrayList<DiffWord>();
        for (String refItem : referenceItems) {
          correctAnswerErrorReport.add(new DiffWord(refItem));
        }
        for (Delta delta : deltas) {
          Delta.TYPE type = delta.type;
          if (Delta.TYPE.DELETE.equals(type)) {
            for (int k=0; k<delta.originalSize; k++) {
              userAnswerErrorReport.get(delta.originalPosition + k).type = type;
            }
          } else {
            if (Delta.TYPE.CHANGE.equals(type)) {
              for (int k=0; k<delta.originalSize; k++) {
                userAnswerErrorReport.get(delta.originalPosition + k).type = type;
              }
              for (int k=0; k<delta.revisedSize; k++) {
                correctAnswerErrorReport.get(delta.revisedPosition + k).type = type;
              }
            } else { // INSERT
              if (Delta.TYPE.INSERT.equals(type)) {
                for (int k=0; k<delta.revisedSize; k++) {
                  correctAnswerErrorReport.get(delta.revisedPosition + k).type = type;
                }
              }
            }
          }
        }
      }
    } catch(Exception e) {
      nativeVerificationText = "Ошибка при разборе ответа: " + e.getMessage();
      // No report of an earlier answer is shown for this one.
      userAnswerErrorReport = new ArrayList<DiffWord>();
      correctAnswerErrorReport = new ArrayList<DiffWord>();
      correctAnswer = false;
    }
    if (correctAnswer) {
      markSuccess();
      updateView();
      // When speech starts, the runnable runs as it ends; if speech is off or speak returns false,
      // the next test starts after 1500 ms.
      if (autoNext) {
        boolean ttsDidWork = false;
        if (ttsEnabled) {
          ttsDidWork = SpeechManager.getInstance().speak(foreignAnswer, nextStepRunnable);
        }
        if (!ttsDidWork) {
          foreignText.postDelayed(nextStepRunnable, 1500);
        }
      } else {
        if (ttsEnabled) {
          SpeechManager.getInstance().speak(foreignAnswer, null);
        }
        updateView();
      }
    } else {
      markFailure();
      updateView();
      if (ttsEnabled) {
          SpeechManager.getInstance().speak(foreignAnswer, null);
      }
    }
  }

  /**
   * The tapped word is appended and its grid advances. When that completes the answer it is
   * checked at once, or with checkAnswerOnClick off it is held in the cancellation state for a
   * tap.
   */
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    String word = (String)parent.getItemAtPosition(position);
    if (testMethod == TestMethod.ByWordWithGroups) {
      foreignWords.add(word);
      if (speakWordSelection) {
        SpeechManager.getInstance().speak(word, null);
      }
      selectWordGroup(parent.equals(wordsGrid1) ? 0 : 1);
    }
    if (mode == 1) {
      if (checkAnswerOnClick) {
        checkAnswer();
      } else {
        currentSubstep = 0; // cancellation
        updateView();
      }
    } else {
      updateView();
    }
  }

  /**
   * The end symbol is added only in verification, so a finished answer compares with the
   * reference, which also ends with it.
   */
  protected String buildAnswerText() {
    Sentence sentence = new Sentence();
    sentence.appendAll(foreignWords);
    return mode == 1 ? sentence.finish(endSymbol) : sentence.toString();
  }

  /**
   * Each word is followed by a space, which replaceLastWithEndSymbol then turns into the end
   * symbol. An empty report shows the end symbol alone.
   */
  private void showDiff() {
    // In the learner's line, extra words are red and struck through and changed words are red.
    SpannableStringBuilder sb1 = new SpannableStringBuilder();
    for (int i=0; i<userAnswerErrorReport.size(); i++) {
      DiffWord word = userAnswerErrorReport.get(i);
      int start = sb1.length();
      sb1.append(word.text);
      if (Delta.TYPE.DELETE.equals(word.type)) {
        sb1.setSpan(new ForegroundColorSpan(0xffcc0000), start, sb1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb1.setSpan(new StrikethroughSpan(), start, sb1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      } else if (Delta.TYPE.CHANGE.equals(word.type)) {
        sb1.setSpan(new ForegroundColorSpan(0xffcc0000), start, sb1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
      sb1.append(' ');
    }
    replaceLastWithEndSymbol(sb1);

    // In the reference line, changed words are green and missing words are green and underlined.
    SpannableStringBuilder sb2 = new SpannableStringBuilder();
    for (int i=0; i<correctAnswerErrorReport.size(); i++) {
      DiffWord word = correctAnswerErrorReport.get(i);
      int start = sb2.length();
      sb2.append(word.text);
      if (Delta.TYPE.CHANGE.equals(word.type)) {
        sb2.setSpan(new ForegroundColorSpan(0xff009900), start, sb2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      } else if (Delta.TYPE.INSERT.equals(word.type)) {
        sb2.setSpan(new ForegroundColorSpan(0xff009900), start, sb2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb2.setSpan(new UnderlineSpan(), start, sb2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
      sb2.append(' ');
    }
    replaceLastWithEndSymbol(sb2);

    foreignText.setText(sb1);
    rightText.setText(sb2);
  }

  /**
   * During input a tap before any word starts voice input and later taps undo a word; in
   * verification it undoes while cancelling and replays the answer after a result when speech is
   * on.
   */
  private View.OnClickListener inputClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      if (mode != 1) {
        if (currentStep == 1) {
          startVoiceInput();
        } else {
          undoStep(true);
          updateView();
        }
      } else {
        if (currentSubstep == 0) {
          undoStep(true);
          updateView();
        } else {
          if (ttsEnabled) {
            SpeechManager.getInstance().speak(foreignAnswer, null);
          }
        }
      }
    }
  };

  /**
   * Example: with endSymbol '.', "Ich bin " becomes "Ich bin.".
   */
  private void replaceLastWithEndSymbol(SpannableStringBuilder sb) {
    // replaces the trailing character with the end symbol, or adds it to an empty builder
    sb.replace(Math.max(sb.length() - 1, 0), sb.length(), Character.toString(endSymbol));
  }

  /**
   * Called by resetTest before the grids are seeded, so wordGroups must be filled when it returns;
   * loadLesson is the method here that fills it.
   */
  protected abstract void prepareWords();
}
