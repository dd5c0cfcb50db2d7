/*
 * Robolectric tests for the lesson help screens: the hint and full-help menu items, the HTML pages
 * they open, and the sounds behind links on those pages. Each test starts from cleared app state,
 * builds a lesson screen, taps a menu item, then replays the recorded Intent into the next screen
 * and reads the HTML loaded into its WebView. Sound links are tapped through the WebView client.
 * Timecoded words play in the one static player, whose position and data source are checked, and
 * other words go to text-to-speech. A shadow media-info provider fixes every file's length, and
 * data sources can be keyed by asset offset so they compare equal.
 */
package com.talvenix.polyglotgerman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Parcel;
import android.speech.tts.TextToSpeech;
import android.webkit.WebView;
import android.widget.ListView;

import com.braladex.polyglotgerman.lite.R;
import com.braladex.polyglotgerman.lite.SublessonsActivity;
import com.braladex.polyglotgerman.lite.engine.HelpVerb;
import com.talvenix.polyglotgerman.engine.HintActivity;
import com.talvenix.polyglotgerman.engine.HtmlHelp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Locale;

import app.audio.SoundPlayer;
import grammar.Verb;
import grammar.WordTranslation;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {
    @Before
    public void setUp() throws Exception {
        AppState.reset();
        // Every media file the shadow player opens reports 1500 ms of length and no preparation
        // delay, so seeks to timecodes such as 1.0 s land inside the file; the sound-links test
        // lowers this to 1200 ms.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1500, 0));
    }

    /**
     * Runs the lesson screen through create, start and resume with the lesson_id and title extras,
     * and returns the controller so the test can destroy the screen at its end.
     */
    private static ActivityController<? extends Activity> lesson(Class<? extends Activity> cls, int id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls)
                .putExtra("lesson_id", id).putExtra("title", "Lesson " + id);
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** Taps the lesson menu item and returns the Intent of the screen it opens. */
    private static Intent tapMenu(Activity lesson, int item) {
        lesson.onOptionsItemSelected(new RoboMenuItem(item));
        // getNextStartedActivity hands back and removes the oldest recorded start, or null when
        // the tap started nothing.
        return shadowOf(lesson).getNextStartedActivity();
    }

    private static String page(Activity activity) {
        // Help pages are loaded as data with a base URL, so the page text is taken from the last
        // such call on the helpWebView.
        return shadowOf((WebView) activity.findViewById(R.id.helpWebView)).getLastLoadDataWithBaseURL().data;
    }

    private static ActivityController<HtmlHelp> help(String fileName) {
        return Robolectric.buildActivity(HtmlHelp.class, new Intent(RuntimeEnvironment.getApplication(),
                HtmlHelp.class).putExtra("fileName", fileName)).setup();
    }

    private static MediaPlayer soundPlayer() throws Exception {
        // The shared player is a private static field, read by reflection so a test can check its
        // state after a link tap.
        Field field = SoundPlayer.class.getDeclaredField("player");
        field.setAccessible(true);
        return (MediaPlayer) field.get(null);
    }

    /** The data source that a player is given for an asset. */
    private static DataSource assetSource(Activity activity, String asset) throws Exception {
        // The asset's descriptor, start offset and length become a DataSource that can be compared
        // with the player's source; try-with-resources closes the descriptor once the DataSource
        // is made.
        try (AssetFileDescriptor afd = activity.getAssets().openFd(asset)) {
            return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
    }

    private static void tapLink(Activity activity, String url) {
        WebView webView = activity.findViewById(R.id.helpWebView);
        // A true return means the screen handles the link itself instead of letting the WebView
        // navigate; idling the main looper then runs whatever that handler posted.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void verbLessonHintShowsTheCurrentVerbsTable() {
        ActivityController<? extends Activity> lesson = lesson(Lesson05.class, 5);
        // The verb tag of the lesson's current phrase decides which verb's table the hint must
        // show, so each expected string below switches between the two verbs.
        boolean sein = "sein".equals(BaseLessonActivity.currentPhrase.getTag("verb"));
        Intent intent = tapMenu(lesson.get(), R.id.menu_help_hint);
        assertEquals(HintActivity.class.getName(), intent.getComponent().getClassName());
        String html = page(Robolectric.buildActivity(HintActivity.class, intent).setup().get());
        assertTrue(html, html.contains(sein ? "Глагол sein — быть" : "Глагол haben — иметь"));
        assertTrue(html, html.contains(sein ? "<td>ich bin</td><td>я есть</td>" : "<td>ich habe</td><td>я имею</td>"));
        assertTrue(html, html.contains(sein ? "<td>Sie sind</td><td>Вы есть</td>" : "<td>Sie haben</td><td>Вы имеете</td>"));
        assertTrue(html, html.contains(sein ? "<b>sei!</b>" : "<b>hab!</b>"));
        // every placeholder, forms 1..7 included, is filled
        assertFalse(html, html.contains("$"));
        lesson.destroy();
    }

    @Test
    @Config(qualifiers = "en")
    public void dollarHintJoinsTheEnglishFilesWithTheAdjectiveFilledIn() {
        ActivityController<? extends Activity> lesson = lesson(Lesson12.class, 12);
        // The greedy .* removes everything up to the last comma and the spaces after it, so a tag
        // "a, b, stem" leaves "stem", which the table must show followed by the -er ending.
        String key = BaseLessonActivity.currentPhrase.getTag("hint").replaceAll(".*, *", "");
        // This hint's HTML travels in the Intent's html extra, so it is checked without building
        // the hint screen.
        String html = tapMenu(lesson.get(), R.id.menu_help_hint).getStringExtra("html");
        assertTrue(html, html.startsWith("<html><head><meta charset=\"utf-8\"></head><body><h3>Adjective endings after"));
        assertTrue(html, html.endsWith("</table>\n</body></html>"));
        assertTrue(html, html.contains("<td>masc. -er</td><td>ein " + key + "er "));
        assertFalse(html, html.contains("$"));
        // The (?s) flag lets .* cross line breaks, so this fails if any Cyrillic letter appears
        // anywhere in the joined English page.
        assertFalse(html, html.matches("(?s).*[а-яА-Я].*"));
        lesson.destroy();
    }

    @Test
    public void fullHelpPlaysTimecodedWordsAndSpeaksOthers() throws Exception {
        ActivityController<? extends Activity> lesson = lesson(Lesson05.class, 5);
        Intent intent = tapMenu(lesson.get(), R.id.menu_help_full);
        assertEquals(HtmlHelp.class.getName(), intent.getComponent().getClassName());
        assertEquals("lesson05_help", intent.getStringExtra("fileName"));
        ActivityController<HtmlHelp> controller = Robolectric.buildActivity(HtmlHelp.class, intent).setup();
        Activity help = controller.get();
        assertTrue(page(help).contains("<a href=\"Sounds/hat.mp3\">hat</a>"));

        // lesson05_help_timecodes.txt: "1.0 <tab> 1.4 <tab> hat"
        tapLink(help, "file:Sounds/hat.mp3");
        MediaPlayer player = soundPlayer();
        assertTrue(player.isPlaying());
        // The 1.0 s timecode becomes a seek to 1000 ms in the shared player, which is playing from
        // there.
        assertEquals(1000, player.getCurrentPosition());

        // Makes the shadow engine report German as available; this word has no timecode, so it is
        // spoken rather than played.
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMAN);
        // The %20 in the link is decoded, so the spoken text has a plain space.
        tapLink(help, "file:Sounds/Guten%20Abend.mp3");
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow engine does not call its init listener by itself, so success is reported by
        // hand before the spoken text is checked.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Guten Abend", shadowOf(tts).getLastSpokenText());
        // Speaking the word has also stopped the player that was still playing "hat".
        assertFalse(player.isPlaying());
        controller.destroy();
        lesson.destroy();
    }

    @Test
    public void soundLinksPlayFromTheirOwnFileAndGoOnAfterItsEnd() throws Exception {
        // each sound file ends at 1.2 s here, before "hat" (1.0-1.4 s) would
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1200, 0));
        // Every DataSource is keyed by its offset alone, so two descriptors opened on the same
        // asset give equal sources.
        DataSource.setFileDescriptorTransform((fd, offset) -> Long.toString(offset));
        ActivityController<HtmlHelp> help5 = help("lesson05_help");
        ActivityController<HtmlHelp> help6 = help("lesson06_help");
        MediaPlayer player = soundPlayer();
        tapLink(help5.get(), "file:Sounds/bin.mp3");
        // Advances the main looper's clock 500 ms so "bin" plays before the next link is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        // "hat" ends with its file, and "habe" still follows
        tapLink(help5.get(), "file:Sounds/hat,habe.mp3");
        // "hat" starts at 1000 ms and the file ends at 1200 ms, so after 200 ms its end has moved
        // the player on to "habe", which sits at 500 ms at the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(player.isPlaying());
        assertEquals(500, player.getCurrentPosition());

        // "Kino" is in lesson 6's file, loaded after lesson 5's
        tapLink(help6.get(), "file:Sounds/Kino.mp3");
        // The one player now holds lesson 6's sound asset, and "Kino" starts 1000 ms into it.
        assertEquals(assetSource(help6.get(), "lesson06_help_sound.mp3"), shadowOf(player).getDataSource());
        assertEquals(1000, player.getCurrentPosition());
        help6.destroy();
        help5.destroy();
    }

    @Test
    public void everyLessonsFullHelpOpensItsOwnPage() throws Exception {
        // %02d pads the number, so n = 7 gives the page lesson07_help and the screen class
        // Lesson07 in this test's package.
        for (int n = 1; n <= 16; n++) {
            String name = String.format("lesson%02d_help", n);
            Class<? extends Activity> cls = Class.forName(String.format("%s.Lesson%02d",
                    HelpTest.class.getPackage().getName(), n)).asSubclass(Activity.class);
            ActivityController<? extends Activity> lesson = lesson(cls, n);
            assertEquals(name, tapMenu(lesson.get(), R.id.menu_help_full).getStringExtra("fileName"));
            lesson.destroy();
        }
    }

    @Test
    public void descriptionPagePlaysItsAssetSound() throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), SublessonsActivity.class)
                .putExtra("lesson_id", 1).putExtra("title", "Lesson 1");
        SublessonsActivity sublessons = Robolectric.buildActivity(SublessonsActivity.class, start).setup().get();
        ListView list = sublessons.findViewById(R.id.list);
        int last = list.getAdapter().getCount() - 1;
        // The adapter builds the last row's view because performItemClick needs one; that row
        // opens the description page.
        list.performItemClick(list.getAdapter().getView(last, null, list), last, last);
        Intent intent = shadowOf(sublessons).getNextStartedActivity();
        assertEquals(com.braladex.polyglotgerman.lite.engine.HtmlHelp.class.getName(),
                intent.getComponent().getClassName());
        Activity help = Robolectric.buildActivity(
                com.braladex.polyglotgerman.lite.engine.HtmlHelp.class, intent).setup().get();
        // This page's sound links use the data: scheme, not file:, and it is served by the
        // HtmlHelp of the other engine package.
        assertTrue(page(help).contains("<a href=\"data:Sounds/Morgen.mp3\">Morgen</a>"));

        // a data source is named by its offset in the package, that is by the asset it plays
        DataSource.setFileDescriptorTransform((fd, offset) -> Long.toString(offset));
        MediaPlayer[] created = new MediaPlayer[1];
        // The listener stores each MediaPlayer made from now on, so the player created by the tap
        // can be checked.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> created[0] = mp);
        tapLink(help, "data:Sounds/Morgen.mp3");
        assertTrue(created[0].isPlaying());
        assertEquals(assetSource(help, "Sounds/Morgen.mp3"), shadowOf(created[0]).getDataSource());
    }

    @Test
    public void verbPageShowsTheVerbsForms() {
        Verb verb = new Verb();
        verb.infinitive = new WordTranslation("haben", "иметь");
        String[] persons = {"ich", "du", "er", "wir", "ihr", "sie", "Sie"};
        // Each person form gets distinct text, e.g. index 2 is "er hab2" with "форма 2", so every
        // table row can only match its own slot.
        for (int i = 0; i < 7; i++)
            verb.setPersonForm(i, new WordTranslation(persons[i] + " hab" + i, "форма " + i));
        verb.imperative = "hab!";
        verb.partizip2 = "gehabt";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelpVerb.class)
                .putExtra("verbValue", verb).putExtra("fileName", "help_verb");
        // as delivered by the system: the Verb travels through a Parcel
        Parcel parcel = Parcel.obtain();
        // Writing the Intent to a Parcel and reading it back sends the Verb extra through its
        // parceling code, as delivery between screens does; setDataPosition(0) rewinds before the
        // read.
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        intent = Intent.CREATOR.createFromParcel(parcel);
        String html = page(Robolectric.buildActivity(HelpVerb.class, intent).setup().get());
        assertTrue(html, html.contains("Глагол haben — иметь"));
        for (int i = 0; i < 7; i++)
            assertTrue(html, html.contains("<td>" + persons[i] + " hab" + i + "</td><td>форма " + i + "</td>"));
        assertTrue(html, html.contains("<b>hab!</b>") && html.contains("<b>gehabt</b>"));
    }
}
