/*
 * Calls each engine-facing method on the renderer after launchAndRender, then idles the main
 * looper so the work those calls post has run before the checks. Results meant for the engine are
 * read from ActivityPlay's static fields, mainly the ValTrigger values and bBackFrom flags, and
 * some tests reset them to keep one request's result apart from the next. StartURL runs against
 * local HttpServer instances made by serve, and its reply is awaited with waitFor because it is
 * not ready after a single idle.
 */
package com.dalrovik.zombeoandjuliet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import billing.BillingStore;

import com.google.ads.AdRequest;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;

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
		// Exit's effects are checked only after idle, so anything Exit posts to the main looper
		// has run.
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
		// The video is taken as the layout's last child, which is where PlayVideo is expected to
		// add it, over the game's views.
		VideoView video = (VideoView) ActivityPlay.layout.getChildAt(ActivityPlay.layout.getChildCount() - 1);
		assertEquals("/sdcard/intro.mp4", shadowOf(video).getVideoPath());
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, video.getLayoutParams().height);

		renderer.StopVideo();
		idle();
		assertEquals(ShadowVideoView.STOP, shadowOf(video).getCurrentVideoState());
		// -1 from indexOfChild shows StopVideo removed the view from the layout as well as
		// stopping it.
		assertEquals(-1, ActivityPlay.layout.indexOfChild(video));
	}

	@Test
	public void productDataOfUnboughtItemReachesEngineAsNotOwned()
	{
		MyRenderer renderer = launchAndRender();
		renderer.InAppPurchaseRequestProductData("full_game", 1);
		idle();
		// The result reaches the engine only on the next frame. The log then ends with
		// BackFromJava 0, meaning not owned, followed by that frame's AndroidLoop.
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
		// Nothing is bought, so the payment reports 0 and raises bBackFromInAppPurchase for the
		// engine to pick up.
		assertEquals(0, ActivityPlay.ValTriggerInAppPurchase);
		assertTrue(ActivityPlay.bBackFromInAppPurchase);
	}

	@Test
	public void itemMarkedBoughtReportsOwnedAndPurchased()
	{
		// BillingStore keeps marked items in a static set, so the mark must be made before the
		// requests below.
		BillingStore.markBought("bought_level");
		MyRenderer renderer = launchAndRender();
		renderer.InAppPurchaseRequestProductData("bought_level", 1);
		idle();
		assertEquals(1, ActivityPlay.ValTriggerInAppPurchase);
		// Reset to -1 so the next assert shows the payment set 1 itself, not the product-data
		// result left over.
		ActivityPlay.ValTriggerInAppPurchase = -1;
		renderer.InAppPurchaseRequestPayment("bought_level");
		idle();
		assertEquals(1, ActivityPlay.ValTriggerInAppPurchase);
		// A paid item shows a ProgressDialog instead of the not-available alert.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
	}

	@Test
	public void showDialogShowsTitleAndMessage()
	{
		launchAndRender().ShowDialog("Level 2", "Juliet is waiting");
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Level 2", shadowOf(dialog).getTitle().toString());
		assertEquals("Juliet is waiting", shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void openUrlStartsAViewIntent()
	{
		launchAndRender().OpenURL("http://example.com/more");
		idle();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://example.com/more", intent.getDataString());
	}

	@Test
	public void deleteFileDeletesIt() throws Exception
	{
		MyRenderer renderer = launchAndRender();
		// pathToDatas is the activity's data folder, and DeleteFile gets the file's full path.
		File save = new File(activity.pathToDatas, "save.dat");
		assertTrue(save.createNewFile());
		renderer.DeleteFile(save.getPath());
		idle();
		assertFalse(save.exists());
	}

	@Test
	public void startVibrateVibrates300Ms()
	{
		launchAndRender().StartVibrate();
		idle();
		assertEquals(300, shadowOf(ActivityPlay.Vibrate).getMilliseconds());
	}

	/** Serves body at path on 127.0.0.1 after delayMs; the caller stops it. */
	static HttpServer serve(String path, String body, long delayMs) throws Exception
	{
		// Port 0 lets the system choose a free port, which startUrl reads back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext(path, exchange -> {
			// The delay runs before the headers are sent, so a client that gives up sooner gets no
			// reply at all.
			try { Thread.sleep(delayMs); } catch (InterruptedException e) {}
			// The length is body.length(), a char count, which equals the byte count for the ASCII
			// bodies used here.
			exchange.sendResponseHeaders(200, body.length());
			exchange.getResponseBody().write(body.getBytes());
			exchange.close();
		});
		server.start();
		return server;
	}

	int startUrl(MyRenderer renderer, HttpServer server, String path, float timeout)
	{
		// Cleared first so waitFor sees this request's reply, not a flag left by an earlier one.
		ActivityPlay.bBackFromStartURL = false;
		renderer.StartURL("http://127.0.0.1:" + server.getAddress().getPort() + path, timeout);
		// waitFor idles the main looper between polls and fails after ten seconds.
		waitFor(() -> ActivityPlay.bBackFromStartURL);
		return ActivityPlay.ValTrigger;
	}

	@Test
	public void startUrlTurnsAnIntegerReplyIntoTheTriggerAndAnythingElseIntoMinus404() throws Exception
	{
		MyRenderer renderer = launchAndRender();
		HttpServer score = serve("/score", "1234", 0);
		HttpServer text = serve("/text", "no score", 0);
		try
		{
			assertEquals(1234, startUrl(renderer, score, "/score", 5));
			// A body that is not an integer, such as "no score", turns into -404.
			assertEquals(-404, startUrl(renderer, text, "/text", 5));
		}
		finally
		{
			score.stop(0);
			text.stop(0);
		}
	}

	@Test
	public void startUrlGivesUpAfterTheRequestedTimeout() throws Exception
	{
		HttpServer slow = serve("/slow", "7", 4000);
		try
		{
			// The server holds its reply for 4000 ms against a timeout of 1, so the request gives
			// up and reports -404 like any bad reply.
			assertEquals(-404, startUrl(launchAndRender(), slow, "/slow", 1));
		}
		finally
		{
			slow.stop(0);
		}
	}

	@Test
	public void initAdPlacesBannerAtTopForZeroAndAtBottomOtherwise()
	{
		launchAndRender().InitAD(0);
		idle();
		assertSame(ActivityPlay.layout, ActivityPlay.adView.getParent());
		assertEquals(View.VISIBLE, ActivityPlay.adView.getVisibility());
		assertEquals(RelativeLayout.TRUE, ActivityPlay.adsParams.getRules()[RelativeLayout.ALIGN_PARENT_TOP]);

		// A second launch with position 2 shows that any nonzero value aligns to the bottom, with
		// the top rule cleared to 0.
		launchAndRender().InitAD(2);
		idle();
		assertEquals(RelativeLayout.TRUE, ActivityPlay.adsParams.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
		assertEquals(0, ActivityPlay.adsParams.getRules()[RelativeLayout.ALIGN_PARENT_TOP]);
	}

	@Test
	public void freeAdHidesBannerOnlyOnceAnAdWasReceived()
	{
		MyRenderer renderer = launchAndRender();
		renderer.InitAD(1);
		renderer.FreeAD();
		idle();
		// FreeAD before any ad was received leaves the banner visible.
		assertEquals(View.VISIBLE, ActivityPlay.adView.getVisibility());

		// onReceiveAd is called by hand, so the banner now counts as received and the next FreeAD
		// hides it.
		activity.onReceiveAd(ActivityPlay.adView);
		renderer.FreeAD();
		idle();
		assertEquals(View.GONE, ActivityPlay.adView.getVisibility());
	}

	@Test
	public void adResultsAreSetForTheEngine()
	{
		launchAndRender();
		// A NO_FILL failure raises bBackFromAD with -200000; a later received ad changes the value
		// to -100000.
		activity.onFailedToReceiveAd(ActivityPlay.adView, AdRequest.ErrorCode.NO_FILL);
		assertTrue(ActivityPlay.bBackFromAD);
		assertEquals(-200000, ActivityPlay.ValTriggerAD);

		activity.onReceiveAd(ActivityPlay.adView);
		assertEquals(-100000, ActivityPlay.ValTriggerAD);
	}
}
