package com.dalrovik.zombeoandjuliet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import billing.BillingStore;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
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

	@Test
	public void productDataOfUnboughtItemReachesEngineAsNotOwned()
	{
		MyRenderer renderer = launchAndRender();
		renderer.InAppPurchaseRequestProductData("full_game", 1);
		idle();
		renderer.onDrawFrame(GL);
		assertTrue(engineLog().endsWith("BackFromJava 0\nAndroidLoop\n"));
		assertFalse(ActivityPlay.bBackFromInAppPurchase);
	}

	@Test
	public void paymentShowsBillingNotSupportedAndReportsNotPurchased()
	{
		launchAndRender().InAppPurchaseRequestPayment("full_game");
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("In-app purchases are not available.", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
		assertEquals(0, ActivityPlay.ValTriggerInAppPurchase);
		assertTrue(ActivityPlay.bBackFromInAppPurchase);
	}

	@Test
	public void itemMarkedBoughtReportsOwnedAndPurchased()
	{
		BillingStore.markBought("bought_level");
		MyRenderer renderer = launchAndRender();
		renderer.InAppPurchaseRequestProductData("bought_level", 1);
		idle();
		assertEquals(1, ActivityPlay.ValTriggerInAppPurchase);
		ActivityPlay.ValTriggerInAppPurchase = -1;
		renderer.InAppPurchaseRequestPayment("bought_level");
		idle();
		assertEquals(1, ActivityPlay.ValTriggerInAppPurchase);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
	}
}
