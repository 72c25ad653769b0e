package com.dalrovik.zombeoandjuliet;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the game's tests share: the game launched as the system launches it, its own renderer driven
 * as the GL thread drives it, and the engine stand-in's engine.log. Every test runs in the same
 * Robolectric sandbox, since the engine's native library loads into one class loader only.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest
{
	/**
	 * The handler returns null for every call. Calls returning void are no-ops, but a call
	 * returning a primitive would throw NullPointerException.
	 */
	static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (proxy, method, args) -> null);

	ActivityController<ActivityPlay> controller;
	ActivityPlay activity;

	/** Launches the game and waits until its GL view is in the layout. */
	ActivityPlay launch()
	{
		controller = Robolectric.buildActivity(ActivityPlay.class).setup();
		activity = controller.get();
		// setup() can return before start-up finishes. bWaitOnCreate clears once the GL view is in
		// the layout.
		waitFor(() -> !ActivityPlay.bWaitOnCreate);
		return activity;
	}

	MyRenderer renderer()
	{
		return ReflectionHelpers.getField(activity, "myRenderer");
	}

	/** Launches the game, then one surface change and one frame as the GL thread runs them. */
	MyRenderer launchAndRender()
	{
		launch();
		MyRenderer renderer = renderer();
		// 480x320 is the size the engine logs are checked against, as in "AndroidInit 480 320".
		renderer.onSurfaceChanged(GL, 480, 320);
		idle();
		renderer.onDrawFrame(GL);
		return renderer;
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until done holds, for at most ten seconds. */
	static void waitFor(BooleanSupplier done)
	{
		// 500 rounds with a 20 ms sleep make the ten-second limit.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
		{
			idle();
			try { Thread.sleep(20); } catch (InterruptedException e) {}
		}
		assertTrue(done.getAsBoolean());
	}

	String engineLog()
	{
		try
		{
			return new String(Files.readAllBytes(new File(activity.pathToDatas, "engine.log").toPath()));
		}
		catch (Exception e)
		{
			// A missing log reads as empty, so endsWith checks fail instead of throwing.
			return "";
		}
	}
}
