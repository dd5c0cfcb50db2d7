/*
 * Runs a phrase-translation quiz on top of WordTestActivity. Subclasses fill the static lessons
 * and dictionary tables and the verbs and adjectives tables in loadLessonData, which onViewsReady
 * calls. loadWordGroups then walks the phrases of one lesson in order before jumping to another
 * randomly drawn lesson. Each answer is recorded through Program under lessonNumber, and the
 * resulting rating drives both the action-bar counters and a one-time unlock of the next lesson.
 * Phrase tags feed the help screens: the verb tag selects the Verb whose forms fill an HTML hint,
 * and showHint builds its page from either one HTML asset or a list of text fragments.
 */
package com.talvenix.polyglotgerman;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.braladex.polyglotgerman.lite.R;
import com.braladex.polyglotgerman.lite.engine.LessonLexer;
import com.braladex.polyglotgerman.lite.grammar.Lang;
import com.talvenix.polyglotgerman.engine.HintActivity;
import com.talvenix.polyglotgerman.engine.HtmlHelp;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

import grammar.AdjectiveSet;
import grammar.Verb;
import grammar.WordTranslation;
import quiz.Lesson;
import quiz.Phrase;
import quiz.WordTestActivity;
import util.DrawableUtils;
import util.Log;
import util.ThemeUtils;

abstract class BaseLessonActivity extends WordTestActivity {

	/**
	 * Key under which Program stores answers, rating and lock state; the next lesson is
	 * lessonNumber + 1, which matches the numbering in LessonListAdapter, where list position p is
	 * lesson p + 1.
	 */
	protected int lessonNumber = 0;

	private View ratingView;
	private TextView ratingTextView;
	private TextView goodTextView;
	private TextView badTextView;

	/**
	 * Static state shared by every instance of this class and its subclasses; onDestroy clears
	 * these fields, so the next screen must reload them through loadLessonData and starts with a
	 * freshly drawn lesson.
	 */
	protected static ArrayList<Lesson> lessons;
	/**
	 * Index of currentPhrase within currentLesson.phrases; loadWordGroups increments it before
	 * use, and a lesson switch resets it to 0.
	 */
	protected static int lessonIndex;
	protected static Phrase currentPhrase;
	protected static Lesson currentLesson;
	/**
	 * Verb looked up by the current phrase's "verb" tag, used to fill placeholders in an HTML
	 * hint; set to null when no verb table is loaded.
	 */
	private Verb currentVerb;
	protected Hashtable<String, Verb> verbs;
	protected Hashtable<String, AdjectiveSet> adjectives;
	protected static Hashtable<String, String[]> dictionary;
	protected String hint;
	
	@Override
	protected boolean isVoiceAvailable() {
		return true;
	}

	/**
	 * Accepts a drawn lesson only if it exists, is available in the current language and differs
	 * from the lesson just played; loadWordGroups keeps drawing until this returns true.
	 */
	private boolean isLessonChanged(Lesson lesson) {
		if (lesson == null)
			return false;

		if (!lesson.isAvailable(Program.getLanguage())) {
			return false;
		}

		return !lesson.equals(currentLesson);
	}
	
	/** Loads the lesson's test data, dictionary and hint tables into the static fields. */
	protected abstract void loadLessonData();

	@Override
	protected void onViewsReady() {
		loadLessonData();
	}

	@Override
	protected void loadWordGroups() {
		try {
			Phrase prevPhrase = currentPhrase;
			// Advance to the next phrase; with no current lesson, or past the last phrase, the
			// branch below switches lessons. For example, in a 5-phrase lesson with lessonIndex 4,
			// the increment gives 5, which is out of range and triggers a new lesson starting at
			// index 0.
			lessonIndex++;
			if (currentLesson == null || lessonIndex >= currentLesson.phrases.size()) {
				// Change lesson randomly
				Lesson randomLesson;
				do {
					randomLesson = WordTestActivity.randomItem(lessons);
				} while (!isLessonChanged(randomLesson));
				currentLesson = randomLesson; 
				lessonIndex = 0;
				// Clearing prevPhrase keeps the last phrase of the old lesson from being shown as
				// context for the first phrase of the new one.
				prevPhrase = null;
			}
			currentPhrase = currentLesson.phrases.get(lessonIndex);
			if (verbs != null) {
				currentVerb = verbs.get(currentPhrase.getTag("verb"));
			} else {
				currentVerb = null;
			}
			// May be null when the phrase carries no hint tag; showHint treats a null or empty
			// name as help_verb.
			this.hint = currentPhrase.getTag("hint");
			loadLesson(currentPhrase, dictionary);
			loadContextText(prevPhrase);
		} catch (Exception e) {
			Log.logError(e);
		}
	}

	@Override
	protected void markWrong() {
		super.markWrong();
		// The answer is recorded before the statistic is read back, so the counters shown already
		// include it.
		Program.addWrongAnswer(lessonNumber);
		setStatistic(Program.getStatistic(lessonNumber));
	}

	@Override
	protected void markCorrect() {
		super.markCorrect();

		Program.addCorrectAnswer(lessonNumber);
		setStatistic(Program.getStatistic(lessonNumber));

		float rating = Program.getRating(lessonNumber);
		// A rating of at least 4.5 unlocks lesson lessonNumber + 1. Lesson state 0 means locked,
		// so any other state returns early and the dialog appears only the first time the
		// threshold is reached.
		if (rating >= 4.5f) {
			// unlock the next lesson only once
			int status = Program.getLessonState(lessonNumber + 1);
			if (status != 0)
				return;

			Program.unlockLesson(lessonNumber + 1);

			// Yes closes this lesson screen, Share opens a chooser with a plain-text message
			// naming the unlocked lesson, and No only dismisses the dialog.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.lesson_unlocked_title)
				.setMessage(R.string.lesson_unlocked_text)
				.setIcon(android.R.drawable.ic_dialog_info);
			builder.setPositiveButton(getString(R.string.yes),
			            new DialogInterface.OnClickListener() {
			               @Override
			               public void onClick(DialogInterface dialog, int id) {
									BaseLessonActivity.this.finish();
			               }
			      });
			builder.setNeutralButton(getString(R.string.share),
		            new DialogInterface.OnClickListener() {
		               @Override
		               public void onClick(DialogInterface dialog, int id) {
		    							try {
		    								Intent intent = new Intent(Intent.ACTION_SEND);
		    								intent.setType("text/plain");
		    								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
		    								intent.putExtra(Intent.EXTRA_SUBJECT, "Полиглот");
		    								intent.putExtra(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=com.talvenix.polyglotgerman" +
											    getString(R.string.lesson_unlocked_share_text, lessonNumber + 1));
		    								startActivity(Intent.createChooser(intent, getResources().getString(R.string.share)));
		    							} catch (Exception e) {
		    							}
		               }
		      });
			builder.setNegativeButton(getString(R.string.no), null)
				.show();
		}
	}

	@Override
	protected void showResultCounts(int good, int bad) {
		// Locale.ENGLISH keeps the decimal separator a dot on every device; for example, a rating
		// of 3.0 shows as "3.0" and 4.26 as "4.3".
		ratingTextView.setText(String.format(Locale.ENGLISH, "%3.1f", Program.getRating(lessonNumber)));
		goodTextView.setText(Integer.toString(good));
		badTextView.setText(Integer.toString(bad));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			ThemeUtils.applyTheme(this);

			// The volume keys then change the media stream rather than the ringer while this
			// screen is in front.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);

            setStatistic(Program.getStatistic(lessonNumber));

			// The four options are read before super.onCreate runs, so any use of them inside it
			// already sees the stored values; the defaults apply until the user changes the
			// settings.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			autoCheck = prefs.getBoolean("autoCheckTestResult", true);
			autoNext = prefs.getBoolean("autoSwitchToNextTest", true);
			speakChoices = prefs.getBoolean("speak_word", false);
			speakFeedback = prefs.getBoolean("speak_sentence", true);

			super.onCreate(savedInstanceState);

			// Inflated without a parent because onCreateOptionsMenu later installs it as the
			// action view of the statistic item; showResultCounts writes into the three text views
			// kept from it.
			ratingView = getLayoutInflater().inflate(R.layout.rating, null);

			ratingTextView = ratingView.findViewById(R.id.rating);
			goodTextView = ratingView.findViewById(R.id.good);
			badTextView = ratingView.findViewById(R.id.bad);
			exitMessage = getString(R.string.on_exit_text);

			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setTitle(getIntent().getStringExtra("title"));
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setDisplayShowHomeEnabled(true);
			}
		} catch (Exception e) {
			Log.logError(e);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.lesson_menu, menu);
		
		// Both help icons are tinted white at runtime rather than drawn in the drawables' own
		// colors.
		menu.findItem(R.id.menu_help_hint).setIcon(DrawableUtils.getTintedDrawable(this, R.drawable.help_hint, Color.WHITE));
		menu.findItem(R.id.menu_help_full).setIcon(DrawableUtils.getTintedDrawable(this, R.drawable.help_full, Color.WHITE));
        
        menu.findItem(R.id.statistic).setActionView(ratingView);
		
		return true;
	}

	@Override
	protected void onDestroy() {
		// Reset before super.onDestroy so that no lesson, phrase or dictionary data outlives this
		// screen in the static fields.
		lessons = null;
		lessonIndex = 0;
		currentPhrase = null;
		currentLesson = null;
		dictionary = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action-bar up arrow acts like the back key; the item is still passed on to the
		// superclass.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Debug-only check: tokenizes the German text of every phrase in every lesson, logs each token
	 * missing from the dictionary and then the total. It needs lessons and dictionary to be loaded
	 * first.
	 */
	protected void checkDictionary() throws Exception {
		if (!AppFlags.debug)
			return;
		int count = 0;
		for (int t = 0; t < lessons.size(); t++) {
			Lesson lesson = lessons.get(t);
			for (int i = 0; i < lesson.phrases.size(); i++) {
				Phrase phrase = lesson.phrases.get(i);
				LessonLexer lexer = new LessonLexer();
				ArrayList<LessonLexer.Token> list = lexer.tokenize(phrase.getText(Lang.de));
				for (int j = 0; j < list.size(); j++) {
					if (!dictionary.containsKey(list.get(j).text)) {
						Log.logInfo("Dictionary does not contain key = " + list.get(j).text + " of sentense: " + phrase.getText(Lang.de));
						count++;
					}
				}
			}
		}
		if (count == 0) {
			Log.logInfo("Dictionary is OK");
		} else {
			Log.logInfo("There are " + count + " errors in the Dictionary");
		}
	}
	
	/**
	 * Debug-only check that every non-empty verb tag of every phrase names an entry in verbs; it
	 * needs verbs to be loaded first.
	 */
	protected void checkHints() {
		if (!AppFlags.debug)
			return;
		int count = 0;
		for (int t = 0; t < lessons.size(); t++) {
			Lesson lesson = lessons.get(t);
			for (int i = 0; i < lesson.phrases.size(); i++) {
				Phrase phrase = lesson.phrases.get(i);
				String verb = phrase.getTag("verb");
				if (!TextUtils.isEmpty(verb)) {
					if (!verbs.containsKey(verb)) {
						Log.logInfo("Verb = " + verb + " was not found for sentense: " + phrase.getText(Lang.de));
						count++;
					}
				}
			}
		}
		if (count == 0) {
			Log.logInfo("Hints are OK");
		} else {
			Log.logInfo("There are " + count + " errors in the Hints");
		}
	}

	/**
	 * Opens a static help page in HtmlHelp and passes this screen's title through.
	 */
	protected void openHelp(String fileName) {
		Intent intent = new Intent(this, HtmlHelp.class);
		intent.putExtra("fileName", fileName);
		intent.putExtra("title", getIntent().getStringExtra("title"));
		startActivity(intent);
	}
	
	/**
	 * Handles two name forms. A plain name loads one HTML asset named name, then "-" and the
	 * language unless it is Russian, then ".html", with verb placeholders filled from currentVerb.
	 * A name starting with "$" is a list of text fragments.
	 */
	protected void showHint(String name) {
		Lang locale = Program.getLanguage();
		if (TextUtils.isEmpty(name))
			name = "help_verb";
		String html = null;
		
		try {
			if (name.charAt(0) != '$') {
				if (locale != Lang.ru)
					name += "-" + locale;
				name += ".html";
		    	InputStream fin = getAssets().open(name);
		        byte[] buffer = new byte[fin.available()];
		        fin.read(buffer);
				fin.close();
				html = new String(buffer, "utf-8");
				html = replaceVerbPlaceholders(html, currentVerb);
			} else {
				name = name.substring(1);
				// Entries are separated by ";" with optional spaces around it. Each entry is
				// either a file name, or a file name, "adjective" and a key separated by commas.
				// For example, "$word order; adjective endings, adjective, gut" reads word_order
				// and adjective_endings, and fills the second one from adjectives.get("gut").
				String[] entries = name.split(" *\\; *");

				StringBuilder sb = new StringBuilder();
				// The shared header opens the page; fragments are then appended in list order, and
				// the closing body and html tags come last.
				InputStream fin = getAssets().open("_hint_header.txt");
				byte[] buffer = new byte[fin.available()];
				fin.read(buffer);
				fin.close();
				sb.append(new String(buffer, "utf-8"));
				for (String entry : entries) {
					String[] parts = entry.split(" *\\, *");
					String fileName = parts[0].replace(' ', '_');
					if (locale != Lang.ru)
						fileName += "-" + locale;
					fileName += ".txt";
					fin = getAssets().open(fileName);
					buffer = new byte[fin.available()];
					fin.read(buffer);
					fin.close();
					String data = new String(buffer, "utf-8");
					// Only three-part entries whose type is "adjective", in any letter case, get
					// substitution; other entries are appended as read.
					if (parts.length == 3) {
						String type = parts[1];
						if (adjectives != null && "adjective".equalsIgnoreCase(type)) {
							AdjectiveSet set = adjectives.get(parts[2]);
							data = replaceAdjectives(data, set);
						}
					}
					sb.append(data);
				}
				html = sb.append("</body>").append("</html>").toString();
			}
		} catch (Exception e) {
			Log.logError(e);
		}
		
		// The hint screen is started even when loading failed, in which case html is still null.
		Intent intent = new Intent(this, HintActivity.class);
		intent.putExtra("html", html);
		intent.putExtra("title", getIntent().getStringExtra("title"));
		startActivity(intent);
	}
	
	/**
	 * Replaces $AdjectiveForeign1 to 3 and $AdjectiveNative1 to 3 with the texts of set entries 0
	 * to 2; a null set, a null entry or an empty text leaves those placeholders in place.
	 */
	private static String replaceAdjectives(String str, AdjectiveSet set) {
		String res = str;
		if (set == null)
			return res;
		try {
			for (int i = 0; i < 3; i++) {
				WordTranslation trans = set.get(i);
				if (trans != null) {
					if (!TextUtils.isEmpty(trans.foreignText))
						res = res.replace("$AdjectiveForeign" + (i + 1), trans.foreignText);
					if (!TextUtils.isEmpty(trans.nativeText))
						res = res.replace("$AdjectiveNative" + (i + 1), trans.nativeText);
				}
			}
		} catch (Exception e) {
			Log.logError(e);
		}
		return res;
	}
	
	/**
	 * Fills $foreignInf and $nativeInf from the infinitive, then $foreignN and $nativeN for N from
	 * 1 to Verb.PERSON_FORMS from the person forms, then $imperativ and $partizip2; any empty
	 * value leaves its placeholder in the text.
	 */
	private static String replaceVerbPlaceholders(String str, Verb verb) {
		String res = str;
		try {
			if (!TextUtils.isEmpty(verb.infinitive.foreignText))
				res = res.replace("$foreignInf", verb.infinitive.foreignText);
			if (!TextUtils.isEmpty(verb.infinitive.nativeText))
				res = res.replace("$nativeInf", verb.infinitive.nativeText);
			for (int i = 0; i < Verb.PERSON_FORMS; i++) {
				WordTranslation trans = verb.getPersonForm(i);
				if (trans != null) {
					if (!TextUtils.isEmpty(trans.foreignText))
						res = res.replace("$foreign" + (i + 1), trans.foreignText);
					if (!TextUtils.isEmpty(trans.nativeText))
						res = res.replace("$native" + (i + 1), trans.nativeText);
				}
			}
			if (!TextUtils.isEmpty(verb.imperative))
				res = res.replace("$imperativ", verb.imperative);
			if (!TextUtils.isEmpty(verb.partizip2))
				res = res.replace("$partizip2", verb.partizip2);
		} catch (Exception e) {
			Log.logError(e);
		}
		return res;
	}
}
