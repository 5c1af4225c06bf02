/*
 * Checks the music player that ActivityPlay keeps in its static field mp, and the video screen the
 * engine opens. The tests call the renderer's engine entry points directly and run the main looper
 * so that their posted work takes effect. playMusic registers a track with ShadowMediaPlayer and
 * waits until it plays; playVideo waits for the video intent and starts ActivityMyMediaPlayerVideo
 * from it. Results are read from the players' shadows and from the engine's call log.
 */
package com.calderen.izzielite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.VideoView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

/** The game's music and its videos. */
public class MediaTest extends ShellTest {

	/** Plays a one-second track through the engine's call and returns its player once it plays. */
	static MediaPlayer playMusic(MyRenderer renderer) throws InterruptedException {
		String music = files() + "/DATAS/theme.ogg";
		// MediaInfo(1000, 0) gives the track a 1000 ms duration and no preparation delay, so it
		// can be prepared and started at once.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(music), new MediaInfo(1000, 0));
		renderer.PlayMusic(music);
		// The player appears only after the main looper runs, so mp is checked for null before
		// isPlaying is asked.
		idleUntil(() -> ActivityPlay.mp != null && ActivityPlay.mp.isPlaying());
		assertTrue(ActivityPlay.mp.isPlaying());
		return ActivityPlay.mp;
	}

	@Test
	public void musicPlaysOnceFollowsTheGameAndItsEndReachesTheEngine() throws Exception {
		new File(files(), "DATAS").mkdirs();
		ActivityController<ActivityPlay> game = Robolectric.buildActivity(ActivityPlay.class).setup();
		MyRenderer renderer = renderer(game.get());
		MediaPlayer mp = playMusic(renderer);
		assertFalse(mp.isLooping());
		renderer.SetMusicVolume(0.5f);
		// The volume change is posted, so it shows on the shadow only after the looper has run.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0.5f, shadowOf(mp).getLeftVolume(), 0);

		game.pause();
		assertFalse(mp.isPlaying());
		game.resume();
		assertTrue(mp.isPlaying());
		// Two seconds of looper time outlast the 1000 ms track, so the player completes and the
		// engine's last call is AndroidEndOfMusic.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(engine(), engine().endsWith("AndroidEndOfMusic()\n"));

		// Stopping releases the player, which leaves it in END, and clears the static field.
		renderer.StopMusic();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ActivityPlay.mp);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
	}

	/** Starts the video that the engine asked for, as Android would. */
	static ActivityMyMediaPlayerVideo playVideo(ActivityPlay play, String path) throws Exception {
		renderer(play).PlayVideo(path);
		// PlayVideo starts the video screen through the main looper, so the test waits until an
		// intent has been started.
		idleUntil(() -> shadowOf(play).peekNextStartedActivity() != null);
		Intent intent = shadowOf(play).getNextStartedActivity();
		assertEquals(ActivityMyMediaPlayerVideo.class.getName(), intent.getComponent().getClassName());
		return start(ActivityMyMediaPlayerVideo.class, intent);
	}

	@Test
	public void aVideoPausesTheGameUntilItEnds() throws Exception {
		ActivityPlay play = play();
		MediaPlayer mp = playMusic(renderer(play));
		ActivityMyMediaPlayerVideo video = playVideo(play, "/sdcard/intro.mp4");
		// Starting a video pauses the music and stops every sound through the engine.
		assertFalse(mp.isPlaying());
		assertTrue(engine().contains("AndroidStopAllWav()"));
		VideoView view = video.findViewById(R.id.surface_view);
		assertEquals("/sdcard/intro.mp4", shadowOf(view).getVideoPath());

		// The listener is called with a null player, so it must not rely on its argument; it
		// finishes the video screen, restarts the music and reports AndroidEndOfVideo.
		shadowOf(view).getOnCompletionListener().onCompletion(null);
		assertTrue(video.isFinishing());
		assertTrue(mp.isPlaying());
		assertTrue(engine().endsWith("AndroidEndOfVideo()\n"));
	}

	@Test
	public void stopVideoEndsTheRunningVideoOnce() throws Exception {
		ActivityPlay play = play();
		ActivityMyMediaPlayerVideo video = playVideo(play, "/sdcard/intro.mp4");
		VideoView view = video.findViewById(R.id.surface_view);
		renderer(play).StopVideo();
		idleUntil(video::isFinishing);
		assertTrue(video.isFinishing());
		assertEquals(ShadowVideoView.STOP, shadowOf(view).getCurrentVideoState());
		// A second StopVideo after the screen has finished must add no engine call; the check
		// below shows that AndroidEndOfVideo came exactly once.
		renderer(play).StopVideo();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("AndroidStopAllWav()\nAndroidEndOfVideo()\n", engine().substring(engine().indexOf("AndroidStopAllWav")));
	}
}
