package com.dalrovik.zombeoandjuliet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.shadows.ShadowVideoView;

/** The engine's calls into MyRenderer, made as the engine makes them, and what the game does. */
public class EngineCallsTest extends GameTest
{
	@Test
	public void exitStopsRenderingAndMovesTaskBack()
	{
		MyRenderer renderer = launchAndRender();
		renderer.Exit();
		idle();
		assertFalse(renderer.bReadyToRender);
		assertTrue(shadowOf(activity).isTaskMovedToBack());
	}

	@Test
	public void playVideoShowsItOverTheGameUntilStopVideo()
	{
		MyRenderer renderer = launchAndRender();
		renderer.PlayVideo("/sdcard/intro.mp4");
		idle();
		VideoView video = (VideoView) ActivityPlay.layout.getChildAt(ActivityPlay.layout.getChildCount() - 1);
		assertEquals("/sdcard/intro.mp4", shadowOf(video).getVideoPath());
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, video.getLayoutParams().height);

		renderer.StopVideo();
		idle();
		assertEquals(ShadowVideoView.STOP, shadowOf(video).getCurrentVideoState());
		assertEquals(-1, ActivityPlay.layout.indexOfChild(video));
	}
}
