/*
 * Checks the launch path through DATAS in pathToDatas. A first launch unpacks it and adds the GL
 * view, and a surface change then starts the engine with the data paths. A launch with data
 * present skips unpacking. A launch that cannot write the files folder shows a failure message and
 * leaves the GL view out of the layout.
 */
package com.dalrovik.zombeoandjuliet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends GameTest
{
	@Test
	public void firstLaunchUnpacksDataThenSurfaceChangeStartsEngine()
	{
		launch();
		File datas = new File(activity.pathToDatas, "DATAS");
		assertTrue(new File(datas, "version.txt").isFile());
		assertSame(ActivityPlay.layout, ActivityPlay.mGLView.getParent());
		Dialog loading = ShadowDialog.getLatestDialog();
		// The loading dialog stays up after the unpack until the engine starts on a surface
		// change.
		assertTrue(loading.isShowing());

		// A fresh launch and render; its log shows both paths with trailing slashes and init
		// following the surface change.
		launchAndRender();
		assertTrue(engineLog().contains("AndroidSetPath " + datas + "/ " + activity.pathToDatas + "/\n"));
		assertTrue(engineLog().contains("AndroidOnSurfaceChanged 480 320\nAndroidInit 480 320"));
		assertTrue(engineLog().endsWith("AndroidLoop\n"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void launchWithDataAlreadyThereSkipsUnpacking()
	{
		launch();
		File unpacked = new File(activity.pathToDatas, "DATAS/version.txt");
		// version.txt is deleted so the next launch shows whether it unpacks again.
		assertTrue(unpacked.delete());

		activity = Robolectric.setupActivity(ActivityPlay.class);
		assertFalse(ActivityPlay.bWaitOnCreate);
		assertSame(ActivityPlay.layout, ActivityPlay.mGLView.getParent());
		// version.txt stays missing, so this launch did not unpack, and bWaitOnCreate was already
		// false right after setup.
		assertFalse(unpacked.exists());
	}

	@Test
	public void unpackingThatFailsLeavesGameUnstartedAndSaysSo() throws IOException
	{
		// The files folder is taken by a plain file, so no entry can be written.
		File files = new File(Environment.getExternalStorageDirectory(), "Android/data/com.dalrovik.zombeoandjuliet/Game/1.0/files");
		files.getParentFile().mkdirs();
		assertTrue(files.createNewFile());

		activity = Robolectric.setupActivity(ActivityPlay.class);
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		// Unpacking runs in the background, so the progress dialog's message is polled until the
		// failure text appears.
		waitFor(() -> shadowOf(progress).getMessage().toString().equals("Extracting Data to SD-Card failed.\nPlease check the SD-Card and restart."));
		assertTrue(ActivityPlay.bWaitOnCreate);
		// bWaitOnCreate stays true and the GL view is never added, so the game does not start.
		assertNull(ActivityPlay.mGLView.getParent());
	}
}
