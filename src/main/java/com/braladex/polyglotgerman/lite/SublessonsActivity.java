/*
 * Lists the parts of one lesson and opens the screen picked by the user. Lesson id, title and
 * description arrive as intent extras, and the lesson's subdictionaries are parsed from the words
 * XML resource. Row 0 opens a lesson activity whose class name is built from the lesson id. The
 * last row opens the HTML help page, and each row in between maps to a subdictionary and starts
 * WordsActivity. On every resume, word ratings are reread from Program and the adapter is told to
 * redraw, so progress made in WordsActivity shows on return.
 */
package com.braladex.polyglotgerman.lite;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.braladex.polyglotgerman.lite.data.LessonStore;
import com.braladex.polyglotgerman.lite.engine.Dictionary;
import com.braladex.polyglotgerman.lite.engine.HtmlHelp;
import com.talvenix.polyglotgerman.AppFlags;
import com.talvenix.polyglotgerman.LessonListAdapter2;
import com.talvenix.polyglotgerman.Program;

import util.ThemeUtils;

public class SublessonsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

	private int lessonId;
	private String lessonTitle;
	private LessonListAdapter2 adapter;
	private Dictionary lessonData;
	private String lessonDesc;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ThemeUtils.applyTheme(this);
		// Falls back to 0 when the extra is absent.
		lessonId = getIntent().getIntExtra("lesson_id", 0);
		lessonTitle = getIntent().getStringExtra("title");
		lessonDesc = getIntent().getStringExtra("desc");

		try {
			// Loads only the entry for this lesson id from the words resource.
			lessonData = LessonStore.load(this, R.xml.words, lessonId);
		} catch (Exception e) {
			e.printStackTrace();
		}

		adapter = new LessonListAdapter2(lessonData.subdictionaries, lessonId);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.sub_lessons);
		
		TextView descView = findViewById(R.id.title);
		descView.setText(lessonDesc);

		ListView list = findViewById(R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		
		getSupportActionBar().setTitle(lessonTitle);

		if (AppFlags.debug)
			showDebugHint();
	}

	private void showDebugHint() {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			if (position == 0) {
				// The zero-padded id is appended to the package name, for example lesson 3 gives
				// ".Lesson03"; a missing class throws and is printed by the catch below.
				Class<?> cls = Class.forName(this.getPackageName() + String.format(".Lesson%02d", lessonId));  
				Intent lessonActivity = new Intent(this, cls);
				lessonActivity.putExtra("lesson_id", lessonId);
				lessonActivity.putExtra("title", lessonTitle);
				lessonActivity.putExtra("desc", lessonDesc);
				startActivity(lessonActivity);
			} else
			if (position == (adapter.getCount() - 1)) {
				Intent helpActivity = new Intent(this, HtmlHelp.class);
                helpActivity.putExtra("fileName", String.format("lesson%02d_help", lessonId));
				startActivity(helpActivity);
			} else {
				// Row 0 is the lesson row, so the list index is shifted by one: position 1 maps to
				// the first subdictionary.
				final Dictionary.Subdictionary subdictionary = lessonData.subdictionaries.get(position - 1);
				if (!subdictionary.hasWordsToLearn()) {
					// все слова уже выучены при прохождении данного урока. спросить пользователя о повторении
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(R.string.all_words_learned_text2)
							.setIcon(android.R.drawable.ic_dialog_alert);
					// Yes restarts the words with reset_statistic set to true; No just dismisses
					// the dialog.
					builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							startWords(subdictionary, true);
						}
					});
					builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					builder.show();
				} else { // еще есть слова для ввода выучивания
					startWords(subdictionary, false);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The title passed on is the subdictionary's, not the lesson's, so the words screen is headed
	 * by the part being studied.
	 */
	private void startWords(Dictionary.Subdictionary subdictionary, boolean resetStatistic) {
		Intent wordsActivity = new Intent(this, WordsActivity.class);
		wordsActivity.putExtra("lesson_id", lessonId);
		wordsActivity.putExtra("title", subdictionary.title);
		wordsActivity.putExtra("subdictionary_id", subdictionary.id);
		wordsActivity.putExtra("reset_statistic", resetStatistic);
		startActivity(wordsActivity);
	}
	
	/**
	 *  Обновить рейтинг выученных слов из базы данных
	 */
	private void refreshLearnedWords() {
		// обновить рейтинг выученных слов из базы
		for (Dictionary.Subdictionary sub: lessonData.subdictionaries) {
			// Ratings are stored per lesson id, subdictionary id and word, so each subdictionary
			// is queried with its own id.
			for (Dictionary.WordGroup wordGroup : sub.wordGroups) 
				for (Dictionary.Word word : wordGroup.words)
					if (!word.isOption) // если это не опция, то заново выставить рейтинг выученного слова
						word.rating = Program.getWordRating(lessonId, sub.id, word);
		}
	}
	
	@Override
	protected void onResume()
	{
		// Ratings are refreshed before notifyDataSetChanged so rows redraw with values saved while
		// another screen was open; this also runs on the first display after onCreate.
		refreshLearnedWords();
		adapter.notifyDataSetChanged();
		super.onResume();
	}
}
