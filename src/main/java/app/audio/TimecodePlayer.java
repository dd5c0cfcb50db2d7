/*
 * Plays a list of texts one after another, each either as a clip cut from a bundled mp3 asset by
 * its timecodes or, when no timecode entry matches the text, through speech synthesis.
 * loadTimecodes fills a shared static map from a tab-separated file keyed by text, and speak and
 * speakAll trim the texts into a queue, cancel earlier work and start draining it. Each item's
 * completion callback calls playQueue again, so the queue only advances when SoundPlayer or
 * SpeechManager reports it done. All queue steps are posted to one main-looper handler, which
 * stopAll clears.
 */
package app.audio;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.speech.SpeechManager;

import com.talvenix.polyglotgerman.Program;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import kotlin.text.StringsKt;

import kotlin.Unit;

import kotlin.collections.CollectionsKt;

// Плеер для проигрывания списков аудио-файлов.
public final class TimecodePlayer {
	public final static TimecodePlayer instance = new TimecodePlayer();

	private TimecodePlayer() {
	}

	/**
	 * Main-looper handler that carries every queue step; stopAll removes whatever steps it still
	 * holds.
	 */
	private static Handler handler = new Handler(Looper.getMainLooper());

	// Структура для хранения данных о конкретном звуковом эффекте (начало, конец, тайминг).
	public final static class TimecodeEntry {

		private final String fileName;
		private final int startMs;
		private final int endMs;
		private final String text;


		public TimecodeEntry(String fileName, String text, int startMs, int endMs) {
			Intrinsics.checkNotNullParameter(fileName, "fileName");
			Intrinsics.checkNotNullParameter(text, "text");
			this.fileName = fileName;
			this.text = text;
			this.startMs = startMs;
			this.endMs = endMs;
		}

		public final String getFileName() {
			return fileName;
		}


		public final int getStartMs() {
			return startMs;
		}


		public final int getEndMs() {
			return endMs;
		}


		public final String getText() {
			return text;
		}
	}

	/**
	 * Keyed by trimmed text, so a later line with the same text replaces the earlier entry;
	 * entries from every loaded file build up here and nothing in this class removes them.
	 */
	private static final HashMap<String, TimecodeEntry> entries = new HashMap<>();

	/**
	 * An empty queue ends the chain by calling the final callback, if one was given. Otherwise the
	 * next step is posted rather than run directly, so stopAll can still remove it before it runs.
	 */
	private void playQueue(final Queue<String> queue, Function0<Unit> onFinishPlayingAllSounds) {
		if (queue.isEmpty()) {
			if (onFinishPlayingAllSounds != null) {
				onFinishPlayingAllSounds.invoke();
			}
		}
		else {
			handler.post(() -> playNextEntry(queue, onFinishPlayingAllSounds));
		}
	}

	private static void playNextEntry(final Queue<String> queue, Function0<Unit> onFinishPlayingAllSounds) {
		// playQueue posts this step only for a non-empty queue, so poll yields the next text
		// rather than null.
		String text = queue.poll();
		TimecodeEntry entry = entries.get(text);
		if (entry == null) {
			// Если звуковой эффект не связан со звуком, проигрываем его голосом.
			SpeechManager.getInstance().init(Program.getAppContext());
			// Speech completion re-enters the chain through playQueueOnMain, just as a finished
			// clip does through startNext.
			SpeechManager.getInstance().speak(text, () -> playQueueOnMain(queue, onFinishPlayingAllSounds));
		}
		else {
			// SoundPlayer also invokes this callback when loading or starting the clip throws, so
			// a bad asset is skipped and the queue moves on.
			SoundPlayer.instance.playSound(entry.getFileName(), entry.getStartMs(), entry.getEndMs(), new Function0<Unit>() {
				public final void startNext() {
					instance.playQueue(queue, onFinishPlayingAllSounds);
				}

				@Override
				public Unit invoke() {
					startNext();
					return Unit.INSTANCE;
				}
			});
		}
	}

	private static void playQueueOnMain(Queue<String> queue, Function0<Unit> onFinishPlayingAllSounds) {
		instance.playQueue(queue, onFinishPlayingAllSounds);
	}


	/**
	 * Calling stopAll first drops the posted steps, speech and pending sound work of any earlier
	 * queue before the new one starts.
	 */
	private void restartQueue(Queue<String> queue, Function0<Unit> onFinishPlayingAllSounds) {
		stopAll();
		playQueue(queue, onFinishPlayingAllSounds);
	}


	// Очистка всех контролов, связанных с воспроизведением текущего звука.
	public void stopAll() {
		handler.removeCallbacksAndMessages(null);
		SpeechManager.getInstance().stop();
		SoundPlayer.instance.cancelPending();
	}

	// Загрузка аудио-файла с тайминг кодами.
	public void loadTimecodes(String dir, String baseFileName) {
		BufferedReader br = null;
		try {
			// For example, dir "audio/" and baseFileName "lesson1" give
			// "audio/lesson1_timecodes.txt" and "audio/lesson1_sound.mp3"; format joins the two
			// directly, so dir must end with its own separator.
			String infoName = String.format("%s%s_timecodes.txt", dir, baseFileName);
			String playlistName = String.format("%s%s_sound.mp3", dir, baseFileName);
			br = new BufferedReader(new InputStreamReader(Program.getAppContext().getAssets().open(infoName)));

			String line;
			do {
				line = br.readLine();
				// Blank lines are skipped.
				if (!TextUtils.isEmpty(line) && line != null) {
					// Tab-separated: start seconds, end seconds, text.
					List<String> parts = StringsKt.split(line, new String[]{"\t"}, false, 0);
					if (parts.size() >= 3) {
						// Seconds become truncated milliseconds: the line "1.25\t2.5\tHallo" gives
						// start 1250, end 2500 and key "Hallo". Columns after the third are
						// ignored.
						TimecodeEntry entry = new TimecodeEntry(playlistName, StringsKt.trim(parts.get(2)).toString(), (int) (Double.parseDouble(parts.get(0)) * 1000), (int) (Double.parseDouble(parts.get(1)) * 1000));
						entries.put(entry.getText(), entry);
					}
				}
			} while (line != null);
		} catch (Exception e) {
			// A parse or read failure stops reading the rest of the file, but entries already
			// added stay in the map.
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}
		}
	}

	// Начало проигрывания единственного звукового эффета.
	public void speak(String text, Function0<Unit> onFinishPlayingAllSounds) {
		Intrinsics.checkNotNullParameter(text, "text");
		List<String> list = CollectionsKt.listOf(text);
		speakAll(list, onFinishPlayingAllSounds);
	}

	// Начало проигрывания списка из звуковых эффетов.
	public void speakAll(List<String> list, Function0<Unit> onFinishPlayingAllSounds) {
		Intrinsics.checkNotNullParameter(list, "list");
		Queue<String> queue = new LinkedList<>();

		for (String text : list) {
			// Null and empty texts are dropped, and the rest are trimmed so they match the trimmed
			// keys that loadTimecodes stores.
			if (!TextUtils.isEmpty(text)) {
				queue.add(StringsKt.trim(text).toString());
			}
		}

		// Each call replaces whatever is playing, instead of adding to it.
		restartQueue(queue, onFinishPlayingAllSounds);
	}

	// Очистка всех контролов, связанных с воспроизведением текущего звука.
	public void stopPlayback() {
		// Unlike stopAll, which only pauses, this also stops and resets the SoundPlayer, so the
		// next clip loads its file again.
		stopAll();
		SoundPlayer.instance.stopSound();
	}

}
