/*
 * Runs a native game inside an Android activity. On first start it unpacks the bundled data
 * archive to external storage; once the data folder exists it adds an OpenGL surface whose
 * renderer gets touch events on the GL thread. Callers post messages to the static mHandler to
 * drive music, video, dialogs, URLs, purchases, ads and vibration, using stContext as the
 * activity. Results come back through the static ValTrigger values and bBackFrom flags, which the
 * handler, media callbacks, ad callbacks and background tasks set. Lifecycle methods pause and
 * resume the GL view, the music and the sensor listener.
 */
package com.dalrovik.zombeoandjuliet;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.ParseException;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import billing.BillingStore;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

	@SuppressLint("HandlerLeak")
	public class ActivityPlay extends Activity implements SensorEventListener, AdListener
	{
		static public final boolean FPS_60 = true;
		/**
		 * When true, onCreate builds and loads the banner, onResume reloads it, and MSG_INITAD and
		 * MSG_FREEAD place or hide it.
		 */
		static boolean freemium_has_advertisement = true; // Freemium version

		/**
		 * Values of Message.what; mHandler has a case for each, and MSG_PREPARETOFINISH is passed
		 * on to mSecondHandler.
		 */
		static public final int MSG_PLAYMUSIC = 1;
		static public final int MSG_SHOWSIMPLEDIALOG = 2;
		static public final int MSG_SHOWDIALOGFROMURL = 3;
		static public final int MSG_DELETEFILE = 4;
		static public final int MSG_OPENURL = 5;
		static public final int MSG_STARTURL = 6;
		static public final int MSG_INITAD = 7;
		static public final int MSG_FREEAD = 8;
		static public final int MSG_STARTVIDEO = 9;
		static public final int MSG_STOPVIDEO = 10;
		static public final int MSG_SETMUSICVOLUME = 11;
		static public final int MSG_STOPMUSIC = 12;
		static public final int MSG_PREPARETOFINISH = 13;

		static public final int MSG_REQUESTPURCHASEPRODUCTDATA = 14;
		static public final int MSG_REQUESTPURCHASEPAYMENT = 15;
		static public final int MSG_INITDIALOG_END = 16;
		static public final int MSG_START_VIBRATE = 17;

		private static final boolean NO_USE_SENSOR = true;
		/**
		 * Two divided by pi.
		 */
		private static final float TWO_INV_PI = 0.63661975f;
		// accelerometer input is permanently disabled
		private static int USE_SENSOR_GETORIENTATION = 2;
		/**
		 * Stays true until the GL view is added to the layout, either at once in onCreate or after
		 * a successful extraction; a failed extraction leaves it true.
		 */
		static public Boolean bWaitOnCreate = true;
		/**
		 * The activity from the most recent onCreate; mHandler uses it as the context for dialogs,
		 * video and intents, and casts it to ActivityPlay to reach mSecondHandler.
		 */
		static public Context stContext;

		/**
		 * Assigned inside MyGLSurfaceView's constructor; touch events and MSG_PREPARETOFINISH
		 * reach the renderer through this field.
		 */
		private MyRenderer myRenderer;
		public static MyGLSurfaceView mGLView;
		static RelativeLayout layout;
		static ProgressDialog Dialog = null;
		static Vibrator Vibrate = null;
		/**
		 * A single player is shared by every music message; it is null before the first
		 * MSG_PLAYMUSIC and after a stop or an error.
		 */
		static MediaPlayer mp = null;
		static VideoView videoView = null;
		/**
		 * True only from onPrepared until the next play, stop or error; pause, resume and volume
		 * changes touch the player only while it is set.
		 */
		static Boolean bMpPrepared = false;

		/**
		 * Each flag is set once its asynchronous result has been written to the matching
		 * ValTrigger value.
		 */
		static Boolean bBackFromStartURL = false;
		static Boolean bBackFromMusicCompletion = false;
		static Boolean bBackFromInAppPurchase  = false;
		static Boolean bBackFromAD  = false;
		/**
		 * Set true on create, on a failed ad load and on MSG_INITAD, and false when an ad arrives;
		 * MSG_FREEAD hides the banner only while it is false.
		 */
		static boolean bAutoAd = true;

		/**
		 * Display rotation, read once in onCreate, which picks the axis mapping in
		 * onSensorChanged.
		 */
		public int DeviceOrient;
		public int ot;
		/**
		 * Holds external storage, then Android/data/<package>/<app name>/<version>/files; the
		 * archive is unpacked under it.
		 */
		public String pathToDatas;

		private SensorManager sensorManager = null;
		boolean bHasAccel = false;
		boolean isMultiTouch = false;
		/**
		 * Implemented in the native libraries loaded by the static block below.
		 */
		public static native void AndroidStopAllWav();
		public native void AndroidAccelerometer (float x,float y, float z);
		public native void AndroidGameKeyDown 	(int a);
		public native void AndroidGameKeyUp		(int a);
		public native void AndroidUninit		();
		public native void AndroidSetPath(String a,String b);
		static AdView adView = null;
		static RelativeLayout.LayoutParams adsParams;
		/**
		 * ValTrigger holds the integer parsed from a MSG_STARTURL response, or -404.
		 * ValTriggerMusic becomes -601 when a track completes. ValTriggerInAppPurchase is 1 or 0.
		 * ValTriggerAD is -100000 after an ad arrives, and -200000 after a failure or MSG_INITAD.
		 */
		public static int ValTrigger = -1;
		public static int ValTriggerMusic = -1;
		public static int ValTriggerInAppPurchase = -1;
		public static int ValTriggerAD = -200000;

		/**
		 * An instance handler, reached through stContext; it stops rendering and moves the task to
		 * the background without finishing the activity.
		 */
		public Handler mSecondHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
					case MSG_PREPARETOFINISH:
						try{
							if (myRenderer != null && myRenderer.bReadyToRender)
							{
								myRenderer.bReadyToRender = false;
							}
						}
						catch (Throwable e) {}
						moveTaskToBack(true);
						break;
				}
			}
		};

		static {
			// Both libraries load once, when the class is initialized, so they are present before
			// any native method runs.
			System.loadLibrary("DGLIB");
			System.loadLibrary("DG");
		}
		/**
		 * Stops every native sound, and pauses the music only when it is prepared and playing; all
		 * exceptions are swallowed.
		 */
		static void pauseGame (){
			try{
				AndroidStopAllWav();
				if (mp != null && bMpPrepared && mp.isPlaying())
				{
					mp.pause();
				}
			}
			catch (Throwable e) {}
		}

		/**
		 * Restarts the shared player only when it is prepared and not playing, so nothing happens
		 * while a track is still being prepared.
		 */
		static void resumeGame (){
			try{
				if (mp != null && bMpPrepared && !mp.isPlaying())
				{
					mp.start();
				}
			}
			catch (Throwable e) {}
		}
		@Override
		protected void onStart() {
			super.onStart();
		}

		@Override
		public void onConfigurationChanged(Configuration newConfig) {
			super.onConfigurationChanged(newConfig);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);      
			setContentView(R.layout.play);
			stContext = this;
			bWaitOnCreate = true;
			Dialog = null;

			layout = findViewById(R.id.mainLayout); 
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, 
					WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

			String packageName = getPackageName();
			// Fallback used when the package lookup throws, so the data path can still be built.
			String versionName = "1.0";

			try {
				versionName= getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} 
			catch (PackageManager.NameNotFoundException e) {}
			catch (Throwable e) {}

			// A different version name gives a different folder, so each version extracts and
			// keeps its own copy of the data.
			pathToDatas = new File(Environment.getExternalStorageDirectory() + File.separator  + "Android" + File.separator + "data"+ File.separator + packageName + File.separator + getString(R.string.app_name) + File.separator + versionName + File.separator + "files" ).getAbsolutePath();

			// The existence of this folder is the only sign that extraction has finished.
			File DatasFile = new File(pathToDatas + File.separator + "DATAS");

			mGLView = new MyGLSurfaceView(this);

			// MyGLSurfaceView's constructor assigns myRenderer, so this line must stay after the
			// view is created; moving it earlier dereferences null.
			myRenderer.bReadyToRender = false;

			Dialog = new ProgressDialog(this);

			// The same progress dialog is shown on both paths, before an extraction sets its own
			// message; it is only dismissed, and set to null, when MSG_INITDIALOG_END arrives.
			try{
				Dialog.setMessage("Loading.\nPlease wait ...");
				Dialog.show();
			}
			catch (Throwable e) {}

			// With no data folder, the GL view is added only in UnpackTask.onPostExecute, after
			// the archive has been unpacked in the background.
			if (!DatasFile.exists()) 
			{
				new UnpackTask().execute(pathToDatas);
			}
			else
			{
				layout.addView			(mGLView);
				getWindow().addFlags	(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				bWaitOnCreate = false;
			}

			if (freemium_has_advertisement)
			{
				try{
					DisplayMetrics metrics = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(metrics);

					// Screens 480 pixels wide or less get the fixed banner size; wider screens get
					// the smart banner.
					if (metrics.widthPixels <=480)
						adView = new AdView	(this,AdSize.BANNER, 		"YOUR_AD_UNIT_ID");
					else
						adView = new AdView	(this,AdSize.SMART_BANNER,  "YOUR_AD_UNIT_ID");
					// The activity is the listener, so onReceiveAd and onFailedToReceiveAd update
					// bAutoAd and ValTriggerAD.
					adView.setAdListener	(this);	
					bAutoAd = true;			
					adView.loadAd			(new AdRequest());
					}
				catch (Throwable e) {}
			}

			try{
				// Gives native code two folders, each ending in a separator: …/files/DATAS/ and
				// …/files/. This runs even while extraction is still in progress.
				AndroidSetPath(pathToDatas+ File.separator + "DATAS"+ File.separator,pathToDatas + File.separator);
				sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
				bHasAccel = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).size() > 0;
				bHasAccel = false;
				Vibrate = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
			}
			catch (Throwable e) {}

			// Configuration orientation, which also replaces the initial value of
			// USE_SENSOR_GETORIENTATION.
			ot = getResources().getConfiguration().orientation;

			USE_SENSOR_GETORIENTATION = ot;

			Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			// Read only here; onConfigurationChanged does not refresh it.
			DeviceOrient = display.getRotation();
		}
		@Override
		protected void onDestroy() {
			super.onDestroy();
		}

		@Override
		public void onDismissScreen(Ad arg0) {
		}

		@Override
		public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
			// -200000 and bAutoAd true mark that no ad is showing; MSG_FREEAD then leaves the
			// banner alone.
			bBackFromAD = true;
			ValTriggerAD = -200000;
			bAutoAd = true;
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			try{
				// MENU becomes native key 19, sent down here and up in onKeyUp.
				if (keyCode == KeyEvent.KEYCODE_MENU) 
				{
					AndroidGameKeyDown(19);
				}
				if (keyCode == KeyEvent.KEYCODE_BACK) 
				{
					// BACK moves the task to the background; the superclass result is still
					// returned.
					moveTaskToBack(true);
				}
			}
			catch (Throwable e) {}
			return super.onKeyDown(keyCode, event);
		}
		
		
		@Override
		public boolean onKeyUp(int keyCode, KeyEvent event) 
		{
			try{
				if (keyCode == KeyEvent.KEYCODE_MENU) 
				{
					AndroidGameKeyUp(19);
				}
			}
			catch (Throwable e) {}
			return super.onKeyDown(keyCode, event);
		}
		

		@Override
		public void onLeaveApplication(Ad arg0) {
		}

		@Override
		protected void onPause() {
			super.onPause();
			try{
				// MyGLSurfaceView overrides onPause and onResume with empty bodies, so these calls
				// do nothing.
				if (mGLView != null)
					mGLView.onPause	();
				// Only unregisters when registration succeeded, because onResume stores the result
				// of registerListener in bHasAccel.
				if (sensorManager != null && bHasAccel)
					sensorManager.unregisterListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
				pauseGame();
			}
			catch (Throwable e) {}
		}

		@Override
		public void onPresentScreen(Ad arg0) {
		}

		/**
		 * Unpacks every entry of the raw datas_zip resource under pathToDatas. It returns 1 when
		 * all entries are written, and 0 after an IOException, once the DATAS folder has been
		 * removed.
		 */
		private class UnpackTask extends AsyncTask<String, Integer, Integer> {
			public UnpackTask() {}

			@Override
			protected Integer doInBackground(String... pars) {
				Resources res = getResources();
				try (ZipInputStream zis = new ZipInputStream(res.openRawResource(R.raw.datas_zip))) {
					ZipEntry ze = zis.getNextEntry();

					while (ze != null)
					{
						// Entry names are resolved against pathToDatas, so the archive must
						// contain the DATAS folder that onCreate checks for.
						String path = pathToDatas + File.separator + ze.getName();
						File unzipFile = new File(path);
						// An existing file is deleted first, so a rerun replaces stale files.
						if (unzipFile.exists())
							unzipFile.delete();

						// A file entry needs its parent folder to exist already; otherwise
						// FileOutputStream throws an IOException, which ends the task and triggers
						// cleanup. Directory entries therefore have to come before the files
						// inside them.
						if (!ze.isDirectory())
						{
							// The raw stream is closed when the buffered stream wrapping it
							// closes.
							FileOutputStream fout = new FileOutputStream(path);
							try (BufferedOutputStream bufout = new BufferedOutputStream(fout, 2048)) {
								byte[] buffer = new byte[2048];
								int count = -1;
								// The zip stream returns -1 at the end of the current entry, not
								// the end of the archive.
								while ((count = zis.read(buffer, 0, 2048)) != -1)
									bufout.write(buffer, 0, count);
								bufout.flush();
							}
						}
						else
						{
							unzipFile.mkdirs();
						}
						zis.closeEntry();
						// Null after the last entry ends the loop; an empty archive writes nothing
						// and still returns 1.
						ze = zis.getNextEntry();
					}
				} 
				catch(IOException e) {
					e.printStackTrace();
					// A partial DATAS folder would mark the extraction as finished on the next
					// start.
					deleteAll(new File(pathToDatas + File.separator + "DATAS"));
					return 0;
				}
				return 1;
			}
			/**
			 * Depth-first: children are removed before their folder, because a folder must be
			 * empty to be deleted. listFiles returns null for a plain file or a missing path.
			 */
			private void deleteAll(File file) {
				File[] children = file.listFiles();
				if (children != null)
					for (File child : children)
						deleteAll(child);
				file.delete();
			}
			@Override
			protected void onPostExecute(Integer result) {
				// The game does not start on missing or partial data.
				if (result != 1)
				{
					try{
						Dialog.setMessage("Extracting Data to SD-Card failed.\nPlease check the SD-Card and restart.");
					}
					catch (Throwable e) {}
					// The progress dialog stays up with the failure message and the GL view is
					// never added.
					return;
				}
				// Runs on the UI thread, where views may be added to the layout.
				layout.addView(mGLView);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				bWaitOnCreate = false;
			}

			@Override
			protected void onPreExecute() {
				try{
					// Replaces the loading message that onCreate set; the dialog is already
					// showing.
					Dialog.setMessage("Extracting Data to SD-Card.\nPlease wait ...");
					Dialog.show();
				}
				catch (Throwable e) {}
			}
		}


		@Override
		public void onReceiveAd(Ad arg0) {
			bBackFromAD = true;
			// -100000 marks a received ad, and bAutoAd false allows MSG_FREEAD to hide it.
			ValTriggerAD = -100000;
			bAutoAd = false;
		}

		@Override
		protected void onResume() {
			super.onResume();
			try{
				if (mGLView != null)
					mGLView.onResume();
				// A failed registration sets bHasAccel to false, so onPause skips unregistering.
				if (sensorManager != null && bHasAccel)
					bHasAccel = sensorManager.registerListener(this,sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),SensorManager.SENSOR_DELAY_GAME);	

				resumeGame();
				if (freemium_has_advertisement)
				{
					// Requests a fresh ad on every resume; a null adView throws into the catch
					// below, and since this is the last step nothing else is skipped.
					adView.loadAd(new AdRequest());
				}
			}
			catch (Throwable e) {}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {

			// Dividing by 9.81 turns m/s² into g. For example, a phone lying flat at ROTATION_0
			// reports z = 9.81, which becomes -1.0 after the sign flip.
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
			{
				switch (DeviceOrient)
				{
					// Any rotation value outside the four cases is passed on unchanged.
					default:
						AndroidAccelerometer(event.values[0]/9.81f,event.values[1]/9.81f,event.values[2]/9.81f);
						break;

					case Surface.ROTATION_0:
						AndroidAccelerometer(-event.values[0]/9.81f,event.values[1]/9.81f,-event.values[2]/9.81f);
						break;

					case Surface.ROTATION_180:
						AndroidAccelerometer(event.values[0]/9.81f,-event.values[1]/9.81f,-event.values[2]/9.81f);
						break;
						
					// At 90 and 270 degrees the x and y axes are swapped, with signs chosen per
					// rotation.
					case Surface.ROTATION_90:
						AndroidAccelerometer(event.values[1]/9.81f,event.values[0]/9.81f,-event.values[2]/9.81f);
						break;

					case Surface.ROTATION_270:
						AndroidAccelerometer(-event.values[1]/9.81f,-event.values[0]/9.81f,-event.values[2]/9.81f);
						break;
				}
			}
		}

		@Override
		protected void onStop() {
			super.onStop();
		}
		/**
		 * A GL surface that picks an EGL config, installs the renderer and forwards touch input to
		 * the GL thread.
		 */
		class MyGLSurfaceView extends GLSurfaceView {
			MyRenderer mRenderer;
			/**
			 * Red bit count of the config that better() picked last; it starts at 8.
			 */
			public int valred = 8;

			public MyGLSurfaceView(Activity context) {
				super(context);          
				myRenderer = new MyRenderer(context);

				setEGLConfigChooser(new EGLConfigChooser () {
					// prefers the deeper depth buffer, then the more red bits
					private EGLConfig better(EGLConfig c1, EGLConfig c2, EGL10 egl, EGLDisplay display) {

						// With no current best (c1 null), the candidate wins, so the first config
						// always becomes the starting point.
						EGLConfig rvalue =c2;
						if (c1 != null) {
							int[] value = new int[1];
							egl.eglGetConfigAttrib(display, c1, EGL10.EGL_DEPTH_SIZE, value);
							int bestDepth = value[0];
							egl.eglGetConfigAttrib(display, c2, EGL10.EGL_DEPTH_SIZE, value);
							int testDepth = value[0];
							rvalue = c1;
							// The deeper depth buffer wins; on equal depth the config with more
							// red bits wins, and a full tie keeps c1, the earlier one. For
							// example, depth 16/red 8 against depth 24/red 5 picks the second and
							// sets valred to 5.
							if (bestDepth < testDepth)
								rvalue = c2;
							else if (bestDepth == testDepth)
							{
								egl.eglGetConfigAttrib(display, c1, EGL10.EGL_RED_SIZE, value);
								int bestRedBits = value[0];
								egl.eglGetConfigAttrib(display, c2, EGL10.EGL_RED_SIZE, value);
								int testRedBits = value[0];
								if (bestRedBits < testRedBits)
									rvalue = c2;
							}
							egl.eglGetConfigAttrib(display, rvalue, EGL10.EGL_RED_SIZE, value);
							valred = value[0]; 
						}
						return rvalue;
					}

					@Override
					public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {

						EGLConfig best = null;
						int value[] = new int[1];
						// Two passes: the first, with a null array, only reports the count; the
						// second fills an array of that size. A count of zero returns null.
						egl.eglGetConfigs(display, null, 0, value);
						final int count = value[0];
						final EGLConfig[] configs = new EGLConfig[count];
						egl.eglGetConfigs(display, configs, count, value);
						for (int i = 0; i < count; i++) {
							best = better(best, configs[i], egl, display);
						}
						return best;
					}
				});

				// Five red bits select RGB_565; any other value selects RGBA_8888.
				switch (valred)
				{
					case 5:
						getHolder().setFormat(PixelFormat.RGB_565);
						break;
					default:
						getHolder().setFormat(PixelFormat.RGBA_8888);
						break;
				};

				setRenderer		(myRenderer);
				// Frames are drawn only when requestRender is called or the surface changes, not
				// continuously.
				setRenderMode		(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
			}

			@Override
			public void onPause(){}

			@Override
			public void onResume(){}

			@Override
			public boolean onTouchEvent(final MotionEvent event) {
				// The system recycles the event once this method returns, so the GL thread gets a
				// copy.
				final MotionEvent copy = MotionEvent.obtain(event);
				// Masking drops the pointer index bits, so multi-touch down and up events match
				// their cases.
				switch (event.getAction()&MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_POINTER_DOWN:
					case MotionEvent.ACTION_POINTER_UP:
				    {
			    		queueEvent(new Runnable(){
			    			public void run() {
			    				myRenderer.onTouchEvent(copy);
			    			}
			    		});
			    		try{
			    			// Blocks the UI thread for 100 ms after each non-move event that is
			    			// forwarded.
			    			Thread.sleep(100);
			    		} catch (InterruptedException e) {}
				    }	
						break;
					case MotionEvent.ACTION_MOVE:
					{
						queueEvent(new Runnable(){
							public void run() {
								myRenderer.onTouchEvent(copy);
							}});
					}
						break;
				}
				// Every event is consumed, including actions that are not forwarded, such as hover
				// events.
				return true;
			}
			public void surfaceDestroyed(SurfaceHolder holder) {
				super.surfaceDestroyed(holder);
			}
		}

		/**
		 * Static handler that reads its parameters from the message Bundle; nearly every case
		 * swallows its own exceptions, so a bad message does nothing instead of crashing.
		 */
		static public final Handler mHandler = new Handler() 
		{
			@Override
			public void handleMessage(Message msgg) 
			{
				Bundle b = msgg.getData();
				float vol;
				switch (msgg.what) 
				{
					case MSG_PREPARETOFINISH:
						((ActivityPlay) stContext).mSecondHandler.sendEmptyMessage(MSG_PREPARETOFINISH);
						break;

					case MSG_STARTVIDEO:
						try{
							// Full-screen video placed in front of the GL surface, with the path
							// taken from the "video" key.
							videoView = new VideoView(stContext);
							videoView.setVideoPath(b.getString("video"));
							videoView.setZOrderMediaOverlay(true);
							layout.addView(videoView, new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.MATCH_PARENT,
									RelativeLayout.LayoutParams.MATCH_PARENT));
							videoView.start();
						}
						catch (Throwable e) {}
						break;

					case MSG_STOPVIDEO:
						try{
							// Without an earlier MSG_STARTVIDEO, videoView is null and the
							// exception is swallowed.
							videoView.stopPlayback();
							layout.removeView(videoView);
							videoView = null;
						}
						catch (Throwable e) {}
						break;

					case MSG_REQUESTPURCHASEPRODUCTDATA:
						try{
							// 1 tells the native side that the item is owned, 0 that it is not.
							ValTriggerInAppPurchase = BillingStore.isOwned(b.getString("inApp_ID")) ? 1 : 0;
						}
						catch (Throwable e) {}
						bBackFromInAppPurchase = true;
						break;

					case MSG_REQUESTPURCHASEPAYMENT:
						// 1 tells the native side that the item is purchased, 0 that it is not.
						ValTriggerInAppPurchase = 0;
						try{
							// A refused payment shows a dialog that can't be cancelled; a throw
							// leaves the value at 0.
							if (BillingStore.requestPayment(b.getString("inApp_ID")))
							{
								ValTriggerInAppPurchase = 1;
							}
							else
							{
								View v = View.inflate(stContext, R.layout.billing_not_supported, null);
								((TextView) v.findViewById(R.id.message)).setText("In-app purchases are not available.");
								AlertDialog.Builder b1;
								b1 = new AlertDialog.Builder(stContext);

								b1.setView(v);
								b1.setPositiveButton("ok", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										dialog.dismiss();
									}
								});
								b1.setCancelable(false);
								b1.create().show();
							}
						}
						catch (Throwable e) {}
						bBackFromInAppPurchase = true;
						break;

					case MSG_STOPMUSIC:		
						try{
							// release is allowed in any state, so a player still preparing is
							// released too and its onPrepared never starts it.
							if (mp != null)
							{
								mp.release();
								mp = null;
								bMpPrepared = false;
							}
						}
						catch (Exception e) {}
						catch (Throwable e) {} 
						break;

					case MSG_SETMUSICVOLUME:
						vol = b.getFloat("vol");
						try{
							// A volume sent while the track is still preparing is dropped and not
							// applied later.
							if (bMpPrepared && mp != null)
								mp.setVolume(vol,vol);	
						}
						catch (Exception e) {}
						catch (Throwable e) {}	
						break;

					case MSG_PLAYMUSIC:
						// Path from the "music" key.
						String musicPath = b.getString("music");
						// The flag is cleared before the reset, so the volume and pause paths
						// leave the player alone until onPrepared sets it again.
						bMpPrepared = false;
						try {
							// The first play creates the player; later plays reset the existing
							// one to idle so it can be reused.
							if (mp == null)
							{
								mp = new MediaPlayer();
							}
							else
							{
								mp.reset();
							}
							// If this throws, the exception is swallowed, and prepareAsync below
							// then throws IllegalStateException, which is also swallowed, so
							// nothing plays.
							mp.setDataSource(musicPath);
						} 
						catch (IllegalArgumentException e) {}
						catch (IllegalStateException e) {}
						catch (IOException e) {} 
						catch (Throwable e) {} 

						mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer arg0) {
								 // -601 tells readers of ValTriggerMusic that the track finished.
								 ValTriggerMusic = -601;
								 bBackFromMusicCompletion = true;
							}
						});
						mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							@Override
							public void onPrepared(MediaPlayer mp) 
							{
								try{
									// Looping is off, so the completion listener runs at the end
									// of every track.
									mp.setLooping(false);
									mp.start();
									// Set only after start succeeds, so resumeGame never starts a
									// player that is still preparing.
									bMpPrepared = true;
								}
								catch (Throwable e) {} 
							}
						});
						mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
							@Override
							public boolean onError(MediaPlayer mp, int what, int arg2) {
								// The static player is cleared too, so the next play call makes a
								// new one instead of resetting a released player.
								bMpPrepared = false;
								if (mp != null)
								{
									try{
										mp.stop();
										mp.release();
									}
									catch (Throwable e) {} 
								}
								ActivityPlay.mp = null;
								// Returning true marks the error as handled, so MediaPlayer does
								// not also call the completion listener.
								return true;
							}
						});
						try {
							mp.prepareAsync();
						} 
						catch (IllegalStateException e) {
						
						} 
						catch (Throwable e) {} 
						break;

					case MSG_SHOWSIMPLEDIALOG:
						try
						{
							// Uses the "title" and "message" keys; the dialog can't be cancelled
							// and closes only from its ok button.
							String title 		= b.getString("title");
							String msgstr            	= b.getString("message");
							AlertDialog.Builder b1;
							b1 = new AlertDialog.Builder(stContext);
							
							b1.setTitle(title);
							b1.setMessage(msgstr);
							b1.setPositiveButton("ok", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
								}
							});
							b1.setCancelable(false);
							b1.create().show();
						}
						catch (Throwable e) {} 
						break;
					// Builds the same dialog as MSG_SHOWSIMPLEDIALOG from the bundle's title and
					// message; nothing is fetched in this case.
					case MSG_SHOWDIALOGFROMURL:
						try
						{
							String title 		= b.getString("title");
							String msg                = b.getString("message");

							AlertDialog.Builder b1;
							b1 = new AlertDialog.Builder(stContext);
							
							b1.setTitle(title);
							b1.setMessage(msg);
							b1.setPositiveButton("ok", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
								}
							});
							b1.setCancelable(false);
							b1.create().show();
						}
						catch (Throwable e) {} 
						break;
					case MSG_DELETEFILE:
						try
						{
							// Path from the "filename" key; the result of delete is ignored.
							String FileToDelete 		= b.getString("filename");
							File f = new File(FileToDelete);
							f.delete();
						}
						catch (Throwable e) {} 
						break;
						
					case MSG_OPENURL:
						try
						{
							// URL from the "URLToOpen" key; if no app can handle it, the exception
							// is swallowed.
							Uri u = Uri.parse(b.getString("URLToOpen"));
							Intent i = new Intent(Intent.ACTION_VIEW, u);
							stContext.startActivity(i);
						}
						catch (Throwable e) {} 
						break;
					case MSG_START_VIBRATE:
						try
						{
							// Fixed 300 ms pulse.
							Vibrate.vibrate(300);
						}
						catch (Throwable e) {} 
						break;
					case MSG_INITDIALOG_END:
						try
						{
							// Closes the loading dialog; a second message finds Dialog null and
							// the exception is swallowed.
							Dialog.dismiss();
							Dialog=null;
						}
						catch (Throwable e) {} 
						break;
					case MSG_STARTURL:
					{
						// -404 is set before the request, so readers see -404 until a result
						// arrives.
						ValTrigger = -404;
						String URLToStart 		= b.getString("URLToStart");
						// The "timeout" key is in seconds and is raised to at least one second.
						// For example, 0.5 gives 500, which becomes 1000 ms, while 3 gives 3000
						// ms. A missing key reads as 0, which gives 1000.
						float fTimeOut = b.getFloat("timeout")*1000;
						if (fTimeOut<1000) {
							fTimeOut = 1000;
						}
						final int timeout = (int) fTimeOut;
						new AsyncTask<String, Void, Void>()
						{
							protected Void doInBackground (String... urls)
							{
								try{
									HttpParams params = new BasicHttpParams();
									// The same value limits both connecting and waiting for data.
									HttpConnectionParams.setConnectionTimeout	(params, timeout);
									HttpConnectionParams.setSoTimeout			(params, timeout);

									HttpClient httpclient = new DefaultHttpClient(params);
									HttpGet httpget = new HttpGet(urls[0]);
									
									// Create a response handler
									ResponseHandler<String> responseHandler = new BasicResponseHandler();
									String response = httpclient.execute(httpget, responseHandler);
									
									// The body must be a bare integer; "42" gives 42, but text or
									// trailing whitespace throws NumberFormatException and gives
									// -404. BasicResponseHandler also throws for non-2xx statuses.
									ValTrigger = Integer.valueOf(response);
								}
								catch (IOException e) 		{ValTrigger = -404;} 
								catch (ParseException e)    {ValTrigger = -404;} 
								catch (RuntimeException e)  {ValTrigger = -404;} 
								catch (Exception e)         {ValTrigger = -404;}
								catch (Throwable e) 		{ValTrigger = -404;} 
								// Set last, after ValTrigger has its final value.
								bBackFromStartURL = true;
								return null;
							}
						}.execute(new String[]{URLToStart});
					}
					break;
					case MSG_INITAD:
					{
						try{
							if (freemium_has_advertisement)
							{
								if (adView != null)
								{
									adsParams = new RelativeLayout.LayoutParams(
											RelativeLayout.LayoutParams.WRAP_CONTENT,
											RelativeLayout.LayoutParams.WRAP_CONTENT);
									// "bBottom" equal to 0, or missing, puts the banner at the
									// top; any other value puts it at the bottom.
									if (b.getInt("bBottom") == 0)
									{
										adsParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
									}
									else
									{
										adsParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
									}
									// Adding the banner again throws once it already has a parent;
									// the exception is swallowed and the values below are still
									// reset.
									layout.addView(adView,adsParams);
									adView.setVisibility(View.GONE);
									adView.setVisibility(View.VISIBLE);
								}
							}
						}
						catch (Throwable e) {} 
						bAutoAd = true;
						ValTriggerAD = -200000;
						bBackFromAD = true;
					}
					break;
					case MSG_FREEAD:
					{
						try{
							if (freemium_has_advertisement)
							{
								// Hides the banner only after an ad has arrived and before a later
								// failure or MSG_INITAD resets bAutoAd.
								if (!bAutoAd && adView != null)
								{
									adView.setVisibility(View.GONE);
								}
							}
						}
						catch (Throwable e) {} 
					}
					break;
				}
			}
		};

}
