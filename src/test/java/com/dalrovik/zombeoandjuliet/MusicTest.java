/*
 * Drives music from the engine's side: each renderer music call is followed by an idle so its
 * posted work reaches the MediaPlayer held in ActivityPlay.mp. Both tracks are registered with
 * ShadowMediaPlayer before launch so a player can prepare them. The tests cover volume and stop,
 * completion passed to the engine as -601, pause and resume following the activity, and playback
 * after a player error.
 */
package com.dalrovik.zombeoandjuliet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** Music that the engine asks for, through the activity's handler and MediaPlayer. */
public class MusicTest extends GameTest
{
	static final String TRACK = "/sdcard/theme.ogg";
	static final String OTHER_TRACK = "/sdcard/level.ogg";

	MyRenderer renderer;

	@Before
	public void startGame()
	{
		// MediaInfo(1000, 0) gives a 1000 ms track with no preparation delay; the shadow player
		// cannot prepare a source that has none.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK), new MediaInfo(1000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(OTHER_TRACK), new MediaInfo(1000, 0));
		// mp is static, so it is cleared to make each play read a player made by this test.
		ActivityPlay.mp = null;
		renderer = launchAndRender();
	}

	MediaPlayer play(String track)
	{
		renderer.PlayMusic(track);
		idle();
		return ActivityPlay.mp;
	}

	@Test
	public void playSetVolumeAndStop()
	{
		MediaPlayer player = play(TRACK);
		assertTrue(player.isPlaying());

		renderer.SetMusicVolume(0.25f);
		idle();
		assertEquals(0.25f, shadowOf(player).getLeftVolume(), 0f);

		renderer.StopMusic();
		idle();
		assertNull(ActivityPlay.mp);
		// StopMusic releases the player, leaving it in END, and clears mp.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	public void finishedTrackHandsMinus601ToEngine()
	{
		play(TRACK);
		// Advancing 1100 ms passes the 1000 ms duration, so the track completes and the next frame
		// passes -601 on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		renderer.onDrawFrame(GL);
		assertTrue(engineLog().endsWith("BackFromJava -601\nAndroidLoop\n"));
	}

	@Test
	public void pauseAndResumePauseAndRestartTheMusic()
	{
		MediaPlayer player = play(TRACK);
		controller.pause();
		assertFalse(player.isPlaying());
		controller.resume();
		assertTrue(player.isPlaying());
	}

	@Test
	public void musicPlaysAgainAfterAPlayerError()
	{
		MediaPlayer player = play(TRACK);
		// EMULATE makes the shadow answer calls on a player in the error state as a real player
		// would, instead of failing the test.
		shadowOf(player).setInvalidStateBehavior(InvalidStateBehavior.EMULATE);
		shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);

		// A new track still plays, so the error leaves the music path usable.
		assertTrue(play(OTHER_TRACK).isPlaying());
	}
}
