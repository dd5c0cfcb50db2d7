package app.audio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import kotlin.jvm.functions.Function0;

import com.talvenix.polyglotgerman.Program;

import kotlin.Unit;

// Синглтон, отвечающий за аудио плеер
public final class SoundPlayer {
	/**
	 * The only instance. All playback state lives in static fields, so every caller shares one
	 * player.
	 */
	public static final SoundPlayer instance = new SoundPlayer();

	private SoundPlayer() {
	}

	private static MediaPlayer player = new MediaPlayer();
	/**
	 * The asset the player holds prepared. playSound loads another filename in its place, and
	 * stopSound clears it.
	 */
	private static String preparedFile;
	private final static Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * A separate Handler on the same looper, so clearing mainHandler leaves pending position
	 * checks in place, and the reverse.
	 */
	private final static Handler timingHandler = new Handler(Looper.getMainLooper());

	/**
	 * start and stop are millisecond positions in the file. The callback also runs if anything
	 * here throws.
	 */
	public void playSound(String filename, int start, int stop, Function0<Unit> onFinishPlayingSound) {
		mainHandler.post(() -> {
			try {
				// Pausing first drops the previous sound's position checks, so they cannot end
				// this one early.
				instance.pausePlayback();

				Function0<Unit> playCompleted = new Function0<Unit>() {

					private void finish() {
						SoundPlayer.instance.pausePlayback();
						onFinishPlayingSound.invoke();
					}


					@Override
					public Unit invoke() {
						finish();
						return Unit.INSTANCE;
					}
				};

				if (!filename.equals(preparedFile)) {
					// reset returns a player that holds another file, or a failed load, to idle.
					preparedFile = null;
					player.reset();
					try (AssetFileDescriptor afd = Program.getAppContext().getAssets().openFd(filename)) {
						player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					}
					player.prepare();
					preparedFile = filename;
				}
				// Set for every sound, so reaching the file's end finishes this sound, not an earlier one.
				player.setOnCompletionListener(mp -> {
					playCompleted.invoke();
				});
				// start 1200 and stop 3500 schedule the first check 2300 ms later.
				player.seekTo(start);
				// Once the expected duration has passed, check the actual position before finishing.
				timingHandler.postDelayed(() -> {
					scheduleCompletion(stop, playCompleted);
				}, stop - start);
				player.start();
			} catch (Exception ex) {
				// Reporting completion on failure lets a caller's queue move on instead of
				// stalling.
				onFinishPlayingSound.invoke();
			}
		});
	}

	/**
	 * The real position can lag the timer, so it is checked again. Position 3300 with stop 3500
	 * retries in 200 ms; position 3500 or more finishes.
	 */
	private static void scheduleCompletion(int stop, Function0<Unit> playCompleted) {
		try {
			int timeRemaining = stop - player.getCurrentPosition();
			if (timeRemaining > 0) {
				timingHandler.postDelayed(() -> scheduleCompletion(stop, playCompleted), timeRemaining);
			}
			else {
				playCompleted.invoke();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void pausePlayback() {
		timingHandler.removeCallbacksAndMessages(null);
		if (player.isPlaying()) {
			player.pause();
		}
	}

	// Очистка всех контролов, связанных с воспроизведением текущего звука.
	public void stopSound() {
		cancelPending();
		// stop and reset return the player to idle. Clearing preparedFile makes the next playSound
		// load its file again.
		player.stop();
		player.reset();
		preparedFile = null;
	}

	public void cancelPending() {
		// Drops playSound requests still waiting to run, then pauses on the main looper after any
		// work already there.
		mainHandler.removeCallbacksAndMessages(null);
		mainHandler.post(SoundPlayer::pausePlaybackOnMain);
	}

	private static void pausePlaybackOnMain() {
		instance.pausePlayback();
	}
}
