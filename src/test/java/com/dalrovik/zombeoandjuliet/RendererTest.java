/*
 * Checks the GL view and renderer through what reaches engine.log: touches dispatched to the view,
 * keys dispatched to the activity, and frames before and after a surface change, which show when
 * pending results are passed on. touch builds multi-pointer events with ids distinct from indexes.
 * Config and FakeEgl hand the view's EGL config chooser a list of configs with only the attribute
 * lookups it reads. The last test checks that engine init still runs with a language-only locale.
 */
package com.dalrovik.zombeoandjuliet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;

import java.util.concurrent.CountDownLatch;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The GL view and its renderer: touches, keys, frames, the config chooser and the engine's init. */
public class RendererTest extends GameTest
{
	static MotionEvent touch(int action, float... xy)
	{
		// xy holds x,y pairs, so two pointers take four numbers.
		int count = xy.length / 2;
		PointerProperties[] properties = new PointerProperties[count];
		PointerCoords[] coords = new PointerCoords[count];
		for (int i = 0; i < count; i++)
		{
			properties[i] = new PointerProperties();
			// Ids 0, 5, 10 differ from the indexes 0, 1, 2, so the log shows whether the id or the
			// index is passed.
			properties[i].id = i * 5;
			coords[i] = new PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Down and event time are 0 and x and y precision 1; the zeros after the coordinates leave
		// meta state, buttons, device, edge flags, source and flags unset.
		return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void touchesReachEngineWithEachPointersCoordinatesAndId()
	{
		launch();
		// Pointer index 1 shifted into the action's index bits, so POINTER_DOWN and POINTER_UP
		// refer to the second pointer.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		ActivityPlay.mGLView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
		ActivityPlay.mGLView.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | second, 10, 20, 30, 40));
		ActivityPlay.mGLView.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 11, 21, 31, 41));
		ActivityPlay.mGLView.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | second, 11, 21, 31, 41));
		ActivityPlay.mGLView.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 11, 21));
		// The log is polled because touches reach the engine later. MOVE logs every pointer,
		// POINTER_UP only the pointer at the shifted index (id 5), and CANCEL is logged as an up
		// of the remaining pointer, id 0.
		waitFor(() -> engineLog().endsWith("AndroidLButtonDown 10.0 20.0 0\nAndroidLButtonDown 30.0 40.0 5\n"
				+ "AndroidMove 11.0 21.0 0\nAndroidMove 31.0 41.0 5\n"
				+ "AndroidLButtonUp 31.0 41.0 5\nAndroidLButtonUp 11.0 21.0 0\n"));
	}

	@Test
	public void touchWaitingForGlThreadKeepsItsCoordinatesOnceTheSystemRecyclesIt()
	{
		launch();
		CountDownLatch glBusy = new CountDownLatch(1);
		// Holds the GL thread's queue until the latch opens, so the down event is still waiting
		// when it is recycled.
		ActivityPlay.mGLView.queueEvent(() -> { try { glBusy.await(); } catch (InterruptedException e) {} });
		MotionEvent down = touch(MotionEvent.ACTION_DOWN, 10, 20);
		ActivityPlay.mGLView.dispatchTouchEvent(down);
		// After recycle the event may be reused by the next obtain, so the log shows 10,20 only if
		// the coordinates were copied when the touch was queued.
		down.recycle();
		ActivityPlay.mGLView.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 50, 60));
		glBusy.countDown();
		waitFor(() -> engineLog().endsWith("AndroidLButtonDown 10.0 20.0 0\nAndroidLButtonUp 50.0 60.0 0\n"));
	}

	@Test
	public void menuKeyReachesEngineAs19AndBackMovesTaskBack()
	{
		launch();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		// Menu is passed to the engine as key 19 on both down and up, and the task stays in front.
		assertTrue(engineLog().endsWith("AndroidGameKeyDown 19\nAndroidGameKeyUp 19\n"));
		assertFalse(shadowOf(activity).isTaskMovedToBack());

		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// A back key down alone moves the task back.
		assertTrue(shadowOf(activity).isTaskMovedToBack());
	}

	@Test
	public void pendingResultsReachEngineOnlyAfterSurfaceChangeThenReset()
	{
		launch();
		MyRenderer renderer = renderer();
		ActivityPlay.ValTrigger = 42;
		ActivityPlay.bBackFromStartURL = true;
		ActivityPlay.ValTriggerMusic = -601;
		ActivityPlay.bBackFromMusicCompletion = true;
		// Results are set by hand, as their senders would set them, and a frame runs before any
		// surface change.
		renderer.onDrawFrame(GL);
		// Without a prior onSurfaceChanged the frame passes none of the pending results.
		assertFalse(engineLog().contains("BackFromJava"));

		renderer.onSurfaceChanged(GL, 480, 320);
		renderer.onDrawFrame(GL);
		// Passed in order: the URL result, the music result, then -100000 for the ad, before the
		// loop, even though this test set none of the ad fields.
		assertTrue(engineLog().endsWith("BackFromJava 42\nBackFromJava -601\nBackFromJava -100000\nAndroidLoop\n"));
		// Every flag is cleared and every value set back to -1 once passed, so a later frame does
		// not send them again.
		assertFalse(ActivityPlay.bBackFromStartURL || ActivityPlay.bBackFromMusicCompletion || ActivityPlay.bBackFromAD);
		assertEquals(-1, ActivityPlay.ValTrigger);
		assertEquals(-1, ActivityPlay.ValTriggerMusic);
		assertEquals(-1, ActivityPlay.ValTriggerAD);
	}

	/**
	 * Carries the two values the chooser reads: a depth size, and a red size that answers every
	 * other attribute.
	 */
	static class Config extends EGLConfig
	{
		final int depth;
		final int red;

		Config(int depth, int red)
		{
			this.depth = depth;
			this.red = red;
		}
	}

	/**
	 * Only the two calls that a config chooser makes; a proxy would initialise EGL10, whose
	 * native EGL cannot load on the host.
	 */
	static class FakeEgl implements EGL10
	{
		final Config[] configs;

		FakeEgl(Config... configs)
		{
			this.configs = configs;
		}

		public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] out, int size, int[] count)
		{
			// out may be null on a call that only asks for the count; size is taken to be at most
			// configs.length.
			if (out != null)
				System.arraycopy(configs, 0, out, 0, size);
			count[0] = configs.length;
			return true;
		}

		public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig c, int attribute, int[] value)
		{
			// Every attribute other than EGL_DEPTH_SIZE is answered with red.
			value[0] = attribute == EGL10.EGL_DEPTH_SIZE ? ((Config) c).depth : ((Config) c).red;
			return true;
		}

		/**
		 * The remaining calls are not used by the config chooser and just return false, null or 0.
		 */
		public boolean eglChooseConfig(EGLDisplay d, int[] a, EGLConfig[] c, int s, int[] n) { return false; }
		public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object p) { return false; }
		public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext s, int[] a) { return null; }
		public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] a) { return null; }
		public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object p, int[] a) { return null; }
		public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object w, int[] a) { return null; }
		public boolean eglDestroyContext(EGLDisplay d, EGLContext c) { return false; }
		public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { return false; }
		public EGLContext eglGetCurrentContext() { return null; }
		public EGLDisplay eglGetCurrentDisplay() { return null; }
		public EGLSurface eglGetCurrentSurface(int r) { return null; }
		public EGLDisplay eglGetDisplay(Object n) { return null; }
		public int eglGetError() { return 0; }
		public boolean eglInitialize(EGLDisplay d, int[] v) { return false; }
		public boolean eglMakeCurrent(EGLDisplay d, EGLSurface w, EGLSurface r, EGLContext c) { return false; }
		public boolean eglQueryContext(EGLDisplay d, EGLContext c, int a, int[] v) { return false; }
		public String eglQueryString(EGLDisplay d, int n) { return null; }
		public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int a, int[] v) { return false; }
		public boolean eglReleaseThread() { return false; }
		public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { return false; }
		public boolean eglTerminate(EGLDisplay d) { return false; }
		public boolean eglWaitGL() { return false; }
		public boolean eglWaitNative(int e, Object b) { return false; }
	}

	@Test
	public void configChooserPrefersDeeperDepthThenMoreRed()
	{
		launch();
		// Depth decides first, so the two 24-bit configs beat both 16-bit ones despite their red
		// 8; of the two, red 8 beats red 5, picking index 2.
		FakeEgl egl = new FakeEgl(new Config(16, 8), new Config(24, 5), new Config(24, 8), new Config(16, 8));
		// The chooser is the one installed on the game's view, read from GLSurfaceView's private
		// field.
		GLSurfaceView.EGLConfigChooser chooser = ReflectionHelpers.getField(ActivityPlay.mGLView, "mEGLConfigChooser");
		// assertSame checks the very object from the list; the null display goes only to FakeEgl,
		// which ignores it.
		assertSame(egl.configs[2], chooser.chooseConfig(egl, null));
	}

	@Test
	public void languageOnlyLocaleStillInitialisesEngine()
	{
		// "en" names a locale with a language and no country.
		RuntimeEnvironment.setQualifiers("en");
		launchAndRender();
		assertTrue(engineLog().contains("AndroidInit 480 320 0 0 null\n"));
		// The latest dialog, the loading one, is dismissed, so init went through without an error
		// shown.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
