package com.dalrovik.zombeoandjuliet;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Message;
import android.view.MotionEvent;

import java.util.LinkedList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class MyRenderer implements GLSurfaceView.Renderer
{
	/**
	 * This holds the size of the last surface change. It is shared by every instance because it is
	 * static.
	 */
	public static int width = 320;
	public static int height = 240;
	static long startTime = 0;
	Activity mActivity=null;
	
	// DLL's loading
	
	static
	{
		// DGLIB is loaded before DG, so any symbols DG needs from it are already present.
		System.loadLibrary( "DGLIB");
		System.loadLibrary( "DG");
	}
	
	// MINI- CONSTRUCTOR


	MyRenderer( Activity activity)
	{
		mActivity = activity;
		// Forces the next surface change to run full native init.
		bInitialized = false;
	}
	
	// SYSTEM ACTIONS

	public void EndInit()
	{
		Message Msg=null;

		// Le Handler doit être exécuté dans le Thread principal

		Msg = ActivityPlay.mHandler.obtainMessage();
		Msg.what = ActivityPlay.MSG_INITDIALOG_END; // EndInit

		ActivityPlay.mHandler.sendMessage(Msg);
	}

	public void StartVibrate()
	{
		Message Msg=null;

		// Le Handler doit être exécuté dans le Thread principal

		Msg = ActivityPlay.mHandler.obtainMessage();
		Msg.what = ActivityPlay.MSG_START_VIBRATE; // StartVibrate

		ActivityPlay.mHandler.sendMessage(Msg);
	}
	
	// QUITTER L'APPLICATION
	
	public void Exit()
	{
		Message Msg=null;

		// Le Handler doit être exécuté dans le Thread principal

		Msg = ActivityPlay.mHandler.obtainMessage();
		Msg.what = ActivityPlay.MSG_PREPARETOFINISH; // Exit

		ActivityPlay.mHandler.sendMessage(Msg);
	}
	
	// SUPPRIME UN FICHIER


	public void DeleteFile(String filename)
	{
		Message Msg=null;
		Bundle b=null;

		// Le Handler doit être exécuté dans le Thread principal

		Msg = ActivityPlay.mHandler.obtainMessage();
		// The payload keys, such as "filename", "URLToStart" and "inApp_ID", must match the names
		// the handler reads.
		Msg.what = ActivityPlay.MSG_DELETEFILE; // DeleteFile

		b = new Bundle();

		b.putString("filename", filename);
		Msg.setData(b);

		ActivityPlay.mHandler.sendMessage(Msg);
	}
	
	// OUVRE EXTERNALURL

	public void StartURL(String url, float timeout)
	{
		Message Msg=null;
		Bundle b=null;

		// Le Handler doit être exécuté dans le Thread principal

		Msg = ActivityPlay.mHandler.obtainMessage();
		Msg.what = ActivityPlay.MSG_STARTURL; // StartURL

		b = new Bundle();
		b.putString("URLToStart", url);
		// Both the timeout and the URL travel in the same bundle.
		b.putFloat("timeout", timeout);

		Msg.setData(b);

		ActivityPlay.mHandler.sendMessage(Msg);
	}

	public void OpenURL(String url)
	{
		Message Msg=null;
		Bundle b=null;

		// Le Handler doit être exécuté dans le Thread principal

		Msg = ActivityPlay.mHandler.obtainMessage();
		Msg.what = ActivityPlay.MSG_OPENURL; // OpenURL

		b = new Bundle();
		b.putString("URLToOpen", url);
		Msg.setData(b);

		ActivityPlay.mHandler.sendMessage(Msg);
	}

	// SHOW DIALOG MESSAGE BOX


	public void ShowDialog(String title, String message)
	{
		Message Msg=null;
		Bundle b=null;

		// Le Handler doit être exécuté dans le Thread principal

		Msg = ActivityPlay.mHandler.obtainMessage();
		Msg.what = ActivityPlay.MSG_SHOWSIMPLEDIALOG; // ShowDialog

		b = new Bundle();
		b.putString("title", title);
		b.putString("message", message);
		Msg.setData(b);

		ActivityPlay.mHandler.sendMessage(Msg);
	}

	// MUSIQUE


	public void PlayMusic(String music)
	{
		Message Msg=null;
		Bundle b=null;

		// Le Handler doit être exécuté dans le Thread principal

		Msg = ActivityPlay.mHandler.obtainMessage();
		Msg.what = ActivityPlay.MSG_PLAYMUSIC; // PlayMusic

		b = new Bundle();
		b.putString("music", music);
		Msg.setData(b);

		ActivityPlay.mHandler.sendMessage(Msg);
	}

	public void StopMusic()
	{
		Message Msg=null;

		// Le Handler doit être exécuté dans le Thread principal

		Msg = ActivityPlay.mHandler.obtainMessage();
		Msg.what = ActivityPlay.MSG_STOPMUSIC; // StopMusic

		ActivityPlay.mHandler.sendMessage(Msg);
	}

	public void SetMusicVolume(float vol)
	{
		Message Msg=null;
		Bundle b=null;

		// Le Handler doit être exécuté dans le Thread principal

		Msg = ActivityPlay.mHandler.obtainMessage();
		Msg.what = ActivityPlay.MSG_SETMUSICVOLUME; // SetMusicVolume

		b = new Bundle();
		b.putFloat("vol", vol);
		Msg.setData(b);

		ActivityPlay.mHandler.sendMessage(Msg);
	}

	// VIDEO


	public void PlayVideo(String video)
	{
		Message Msg=null;
		Bundle b=null;

		// Le Handler doit être exécuté dans le Thread principal

		Msg 	= ActivityPlay.mHandler.obtainMessage();
		Msg.what 	= ActivityPlay.MSG_STARTVIDEO; // PlayVideo

		b 	= new Bundle();
		b.putString("video", video);
		Msg.setData(b);

		ActivityPlay.mHandler.sendMessage(Msg);
	}

	public void StopVideo()
	{
		Message Msg=null;

		// Le Handler doit être exécuté dans le Thread principal

		Msg 		= ActivityPlay.mHandler.obtainMessage();
		Msg.what 	= ActivityPlay.MSG_STOPVIDEO; // StopVideo
		ActivityPlay.mHandler.sendMessage(Msg);
	}

	// PUBLICITE

	public void InitAD(int bBottom)
	{
		Message Msg=null;
		Bundle b=null;

		// Le Handler doit être exécuté dans le Thread principal

		Msg 			= ActivityPlay.mHandler.obtainMessage();
		Msg.what 		= ActivityPlay.MSG_INITAD; // InitAD

		b				= new Bundle();
		b.putInt("bBottom", bBottom);
		Msg.setData(b);

		ActivityPlay.mHandler.sendMessage(Msg);
	}

	public void FreeAD()
	{
		Message Msg=null;

		// Le Handler doit être exécuté dans le Thread principal

		Msg 			= ActivityPlay.mHandler.obtainMessage();
		Msg.what 		= ActivityPlay.MSG_FREEAD; // FreeAD

		ActivityPlay.mHandler.sendMessage(Msg);
	}

	// INAPPPURCHASE

	// Demande les infos d'un article
	public void InAppPurchaseRequestProductData(String url, int bInAppInfo)
	{
		Message Msg=null;
		Bundle b=null;

		// Le Handler doit être exécuté dans le Thread principal

		Msg 			= ActivityPlay.mHandler.obtainMessage();
		Msg.what 		= ActivityPlay.MSG_REQUESTPURCHASEPRODUCTDATA; // InAppInfo

		b				= new Bundle();
		b.putString("inApp_ID", url);
		b.putInt("bInAppInfo", bInAppInfo);
		Msg.setData(b);

		ActivityPlay.mHandler.sendMessage(Msg);

	}

	public void InAppPurchaseRequestPayment(String url)
	{
		Message Msg=null;
		Bundle b=null;

		// Le Handler doit être exécuté dans le Thread principal

		Msg 			= ActivityPlay.mHandler.obtainMessage();
		Msg.what 		= ActivityPlay.MSG_REQUESTPURCHASEPAYMENT; // InAppPurchaseRequestPayment

		b				= new Bundle();
		b.putString("inApp_ID", url);
		Msg.setData(b);

		ActivityPlay.mHandler.sendMessage(Msg);

	}

	// RECUPERATION DES EVENEMENTS


	public native int BackFromJava( int Param);

	public void onTouchEvent(MotionEvent event)
	{
		int pid=0;
		int pcount=0;
		int pointerIndex=0;
		int action=event.getAction();

	    switch (action & MotionEvent.ACTION_MASK)
	    {
	    	case MotionEvent.ACTION_DOWN:
			{
				// For the first finger down or the last one up, index 0 is the only pointer
				// present.
				pid = event.getPointerId(0);
				AndroidLButtonDown( event.getX(0), event.getY(0), pid);
				break;
			}
	    	case MotionEvent.ACTION_UP:
			{
				pid = event.getPointerId(0);
				AndroidLButtonUp( event.getX(0), event.getY(0), pid);
				break;
			}
	    	case MotionEvent.ACTION_MOVE:
			{
				// Le Move peut traiter plusieurs pointeurs en même temps, chacun est transmis
				pcount = event.getPointerCount(); // Nombre de pointeurs
				// A single move event can carry several pointers, so each one is forwarded with
				// its own id.
				for (pointerIndex = 0; pointerIndex < pcount; pointerIndex++)
				{
					pid = event.getPointerId(pointerIndex);
					AndroidMove( event.getX( pointerIndex), event.getY( pointerIndex), pid);
				}
		        break;
			}
	    	// A cancelled gesture is reported as a release of the first pointer, so native code
	    	// does not keep a stuck press. Any other pointers still down get no release.
	    	case MotionEvent.ACTION_CANCEL:
			{
				pid = event.getPointerId(0);
				AndroidLButtonUp( event.getX(0), event.getY(0), pid);
		        break;
			}
	    		    	
	    	case MotionEvent.ACTION_POINTER_DOWN:
			{
				// The pointer index sits in the action's upper bits, so it must be masked and
				// shifted out. The default index 0 would report the first finger, not the one that
				// went down.
				pointerIndex = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;	            	
				pid = event.getPointerId(pointerIndex);
				AndroidLButtonDown( event.getX( pointerIndex), event.getY( pointerIndex), pid);
				break;
			}
	    	
	    	case MotionEvent.ACTION_POINTER_UP:
			{
				pointerIndex = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
				pid = event.getPointerId(pointerIndex);
				AndroidLButtonUp( event.getX( pointerIndex), event.getY( pointerIndex), pid);
				break;
			}
	    	default:
			{
				break;
			}
		}	
	} 

	public void CheckInitAndTextures()
	{
		String user_name="";
       	char country1=0;
       	char country2=0;

		if (bInitialized==false)
		{
            // Passe le pays, format ISO 3166, en paramètre
            String country = mActivity.getResources().getConfiguration().locale.getCountry();
            // A locale that has only a language has no country: its letters stay 0.
            if (country.length() > 1)
            {
                country1 = country.charAt(0);
                country2 = country.charAt(1);
            }
            
            user_name = getUserName();
            
            AndroidInit(width,height, country1,country2, user_name);
            			
			bInitialized=true;
			// Resets the shared timer only on first initialisation. Later surface changes keep it.
			startTime=0;
 		}
		
		if (bAuthorizedAndroidReLoadAllTextures == true)
		{
			AndroidReLoadAllTextures();
		}
	}

	public native void AndroidInit(int width, int height, char country1, char country2, String user_name);
	public native int AndroidLoop();
    public native void AndroidReLoadAllTextures();
    public native void AndroidLButtonDown( float _X, float _Y, int pid);
    public native void AndroidLButtonUp( float _X, float _Y, int pid);
    public native void AndroidMove( float _X, float _Y, int pid);
    public native void AndroidOnSurfaceChanged( int _X, int _Y);
     
    private long lastTimeMs = 0;
    public boolean bReadyToRender = false;
    private boolean bInitialized=false;

    /**
     * Set only by onDrawFrame, so textures are not reloaded on the very first surface change.
     */
    public boolean bAuthorizedAndroidReLoadAllTextures=false; // Est à False au lancement. Devient à True à la première passe onDrawFrame()
    
	// ONDRAWFRAME


	@Override
	public void onDrawFrame(GL10 gl)
	{
		// Nothing runs until the activity has finished onCreate, and the reload flag keeps
		// whatever value it had before.
		if (ActivityPlay.bWaitOnCreate==true)
		{
			return;
		}

		// The flag is cleared for the whole frame, so a texture reload requested from
		// CheckInitAndTextures during AndroidLoop is skipped. Every exit path below sets it back
		// to true.
		bAuthorizedAndroidReLoadAllTextures=false;
		
		if (gl==null)
		{
			bAuthorizedAndroidReLoadAllTextures=true;
			return;
		}
		
		// Events are handled only after onSurfaceChanged has initialised the native side and set
		// bReadyToRender. Until then the pending Back* flags stay set and are delivered on a later
		// frame.
		if ((bInitialized) && (bReadyToRender==true)) 
		{			
			if (ActivityPlay.bBackFromStartURL==true)
			{
        		// Each result is taken, its flag cleared and its value reset to -1 before it is
        		// passed to native code on the GL thread, so a result posted during that call
        		// stays pending for the next frame.
        		int value = ActivityPlay.ValTrigger;
        		ActivityPlay.bBackFromStartURL=false;
				ActivityPlay.ValTrigger=-1;				
				BackFromJava(value);
			}							
			
			if (ActivityPlay.bBackFromMusicCompletion==true)
			{
			    int value = ActivityPlay.ValTriggerMusic;
				ActivityPlay.bBackFromMusicCompletion=false;		
				ActivityPlay.ValTriggerMusic=-1;				
				BackFromJava(value);
			}
			
			if (ActivityPlay.bBackFromInAppPurchase==true)
			{
			    int value = ActivityPlay.ValTriggerInAppPurchase;
				ActivityPlay.bBackFromInAppPurchase=false;		
				ActivityPlay.ValTriggerInAppPurchase=-1;				
				BackFromJava(value);
			}
			
			if (ActivityPlay.bBackFromAD==true)
			{
			    int value = ActivityPlay.ValTriggerAD;
				ActivityPlay.bBackFromAD=false;		
				ActivityPlay.ValTriggerAD=-1;				
				BackFromJava(value);
			}
			
			
			// In RENDERMODE_WHEN_DIRTY no frame runs unless one is requested. Requesting the next
			// frame here keeps the loop running continuously.
			AndroidLoop();
            ActivityPlay.mGLView.requestRender();
			bAuthorizedAndroidReLoadAllTextures=true;
		}		
		else
		{
			bAuthorizedAndroidReLoadAllTextures=true;
		}
	}
	
	
	// ONSURFACECHANGED


	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h)
	{
		// While the surface is rebuilt, onDrawFrame skips the native loop. It resumes only after
		// the size is passed on and init or texture reload has finished.
		bReadyToRender = false;

		width  = w;
		height = h;

		gl.glViewport(0, 0, w, h);
		
		// Passe en RENDER ON DEMAND. 
		ActivityPlay.mGLView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        
		AndroidOnSurfaceChanged(width, height);
		
		// The first call initialises the native side with the new size. Later calls reload
		// textures only if at least one frame has completed since the last reset of the flag.
		CheckInitAndTextures();
		
		bReadyToRender = true;
	}


	// ONSURFACECREATED


	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
	}
	
	
	// ANDROID_ACCOUNT

	
	public String getUserName()
	{
	      AccountManager manager = AccountManager.get(mActivity);
	      // Only accounts of type com.google are read. The first one found supplies the name.
	      Account[] accounts = manager.getAccountsByType("com.google");
	      List<String> possibleEmails = new LinkedList<String>();
	      
	      for (Account account : accounts)
	      {
	    	  possibleEmails.add(account.name);
	      }
	      
	      // No account exists ->  return null
	      if ((!possibleEmails.isEmpty()) && (possibleEmails.get(0) != null))
	      {
	    	  String[] parts = possibleEmails.get(0).split("@");
	    	  if ((parts.length > 0) && (parts[0] != null))
	    	  {
	    		  return parts[0]; // La partie de gauche de l'email correspond souvent au pseudo.
	    	  }
	      }
	      
	      // With no account, or with an empty local part, null is passed to AndroidInit as
	      // user_name.
	      return null;
	}
}
