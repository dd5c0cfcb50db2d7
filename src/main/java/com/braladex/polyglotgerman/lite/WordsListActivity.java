/*
 * Shows every word of one subdictionary with its stored rating, grouped under a header row for
 * each word group. The lesson and subdictionary ids come from the intent. The lesson is loaded
 * again from the words XML resource, and ratings are filled in from Program before the list
 * adapter is created. WordsAdapter flattens the groups into one run of positions: each Section
 * covers its header row plus its words, and sections are laid end to end. getItem, getItemViewType
 * and getView all resolve a position by scanning the sections. Header rows are plain TextViews
 * built in code, while word rows are inflated from a layout and reuse a ViewHolder.
 */
package com.braladex.polyglotgerman.lite;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.braladex.polyglotgerman.lite.data.LessonStore;
import com.braladex.polyglotgerman.lite.engine.Dictionary.Subdictionary;
import com.braladex.polyglotgerman.lite.engine.Dictionary.Word;
import com.braladex.polyglotgerman.lite.engine.Dictionary.WordGroup;
import com.braladex.polyglotgerman.lite.tools.RatingView;
import com.talvenix.polyglotgerman.Program;

import java.util.ArrayList;
import java.util.List;

import util.ThemeUtils;

public class WordsListActivity extends AppCompatActivity {

    protected int lessonId;
    protected String lessonTitle;
    protected int subdictionaryId;
    private Subdictionary subdictionary;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyTheme(this);
        lessonId = getIntent().getIntExtra("lesson_id", 0);
        lessonTitle = getIntent().getStringExtra("title");
        // Missing extras default to 0 for both ids.
        subdictionaryId = getIntent().getIntExtra("subdictionary_id", 0);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.words_list_activity);

        subdictionary = LessonStore.load(this, R.xml.words, lessonId).getSubdictionary(subdictionaryId);
        // Ratings must be set on the Word objects before the adapter draws them, because getView
        // reads word.rating directly.
        loadWordRatings();

        ListView list = findViewById(R.id.list);
        list.setAdapter(new WordsAdapter(subdictionary));
    }

    private void loadWordRatings() {
        // загрузить рейтинг слов из базы
        for (WordGroup wordGroup : subdictionary.wordGroups)
            for (Word word : wordGroup.words)
                if (!word.isOption) // если это не опция, то поднять из базы рейтинг
                    word.rating = Program.getWordRating(lessonId, subdictionaryId, word);
    }

    static class WordsAdapter extends BaseAdapter {

        /**
         * One word group as a block of positions: the header sits at start, and its words follow
         * at start+1 onward.
         */
        final class Section {
            private int start;
            private String title;
            private List<Word> words;

            Section(int start, String title, List<Word> words) {
                this.start = start;
                this.title = title;
                this.words = words;
            }

            int getStart() {
                return start;
            }

            boolean containsPosition(int position) {
                // The range is half-open, from start up to end, so the position equal to end
                // belongs to the next section.
                return getStart() <= position && position < getEnd();
            }

            int getEnd() {
                return start + getWordCount();
            }

            Word getWordAt(int position) {
                return words.get(getWordIndex(position));
            }

            int getWordIndex(int position) {
                // The minus one skips the header; for a section starting at 4, position 6 gives
                // word index 1.
                return position - getStart() - 1;
            }

            String getTitle() {
                return title;
            }

            int getWordCount() {
                // The count includes the header row, so a group of 3 words spans 4 positions.
                return words.size() + 1;
            }
        }

        static class ViewHolder {
            RatingView rating;
            TextView titleView, descView;
        }

        private ArrayList<Section> sections = new ArrayList<>();

        public WordsAdapter(Subdictionary subdictionary) {
            Section lastSection = null;
            for (WordGroup group : subdictionary.wordGroups) {
                // Each section starts where the previous one ends; groups of 3 and 2 words give
                // sections [0,4) and [4,7), and getCount returns 7.
                lastSection = new Section(lastSection == null ? 0 : lastSection.getEnd(), group.title, group.words);
                sections.add(lastSection);
            }
        }

        @Override
        public int getViewTypeCount() {
            // Type 0 is a header and type 1 is a word, so ListView hands getView a recycled view
            // of the same kind, which the casts below rely on.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position) instanceof Section ? 0 : 1;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public Object getItem(int position) {
            // Scans the sections from the first on, so lookup time grows with the number of
            // groups; a position covered by no section yields null.
            Object obj = null;
            for (Section sec : sections) {
                if (sec.containsPosition(position)) {
                    if (sec.getStart() == position)
                        obj = sec;
                    else
                        obj = sec.getWordAt(position);
                    break;
                }
            }
            return obj;
        }

        @Override
        public int getCount() {
            int size = 0;
            // The total has one extra row per group for its header.
            for (Section sec : sections)
                size += sec.getWordCount();
            return size;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();

            Object obj = getItem(position);
            View retView = null;
            if (obj instanceof Section) {
                // group header
                TextView txt;
                if (convertView == null) {
                    txt = new TextView(context);
                    retView = txt;
                    // Padding and background are set only when a header view is created; a
                    // recycled header keeps them and only its text changes.
                    int mpadding = context.getResources().getDimensionPixelSize(R.dimen.m_padding);
                    txt.setPadding(mpadding, mpadding, mpadding, mpadding);
                    txt.setBackgroundColor(ThemeUtils.getThemeColor(context, R.attr.theme_color_100));
                } else { // reuse
                    txt = (TextView) convertView;
                    retView = txt;
                }

                String wordGroupTitle = ((Section) obj).getTitle();
                txt.setText(wordGroupTitle);
            } else {
                // item
                ViewHolder holder;
                if (convertView == null) { // create
                    LayoutInflater inflater = LayoutInflater.from(context);
                    View view = inflater.inflate(R.layout.word_list_item, parent, false);

                    holder = new ViewHolder();
                    holder.rating = view.findViewById(R.id.rating);
                    holder.titleView = view.findViewById(R.id.title);
                    holder.descView = view.findViewById(R.id.desc);
                    // The holder is stored as the tag so a recycled row can skip the findViewById
                    // lookups.
                    view.setTag(holder);
                    retView = view;
                } else {
                    retView = convertView;
                    holder = (ViewHolder) convertView.getTag();
                }

                Word word = (Word) obj;

                holder.rating.setRating(word.rating);
                holder.titleView.setText(word.text);
                holder.descView.setText(word.description);
            }

            return retView;
        }
    }
}
