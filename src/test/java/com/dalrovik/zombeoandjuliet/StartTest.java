package com.dalrovik.zombeoandjuliet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends GameTest
{
	@Test
	public void firstLaunchUnpacksDataThenSurfaceChangeStartsEngine()
	{
		launch();
		File datas = new File(activity.pathToDatas, "DATAS");
		assertTrue(new File(datas, "version.txt").isFile());
		assertTrue(engineLog().contains("AndroidSetPath " + datas + "/ " + activity.pathToDatas + "/\n"));
		assertSame(ActivityPlay.layout, ActivityPlay.mGLView.getParent());
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());

		launchAndRender();
		assertTrue(engineLog().contains("AndroidOnSurfaceChanged 480 320\nAndroidInit 480 320"));
		assertTrue(engineLog().endsWith("AndroidLoop\n"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void launchWithDataAlreadyThereSkipsUnpacking()
	{
		launch();
		File unpacked = new File(activity.pathToDatas, "DATAS/version.txt");
		assertTrue(unpacked.delete());

		activity = Robolectric.setupActivity(ActivityPlay.class);
		assertFalse(ActivityPlay.bWaitOnCreate);
		assertSame(ActivityPlay.layout, ActivityPlay.mGLView.getParent());
		assertFalse(unpacked.exists());
	}
}
