/*
 * Connects a GLSurfaceView render thread to the native library loaded below. Surface setup, a
 * paced per-frame tick and touch input are passed to native methods. Requests for URLs, dialogs,
 * ads, video, music and file deletion become Messages posted to ActivityPlay.mHandler, so they run
 * on that handler's thread rather than the GL thread. The first onSurfaceChanged initializes the
 * native side, and later ones reload textures instead. onDrawFrame and onSurfaceChanged coordinate
 * through bReadyToRender and bAuthorizedAndroidReLoadAllTextures, while the static width and
 * height size the viewport and scale touch coordinates.
 */
package com.calderen.izzielite;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.LinkedList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class MyRenderer implements GLSurfaceView.Renderer {
	MyRenderer (Activity activity){
		this.mActivity = activity;
		this.bInitialized = false;
	}
	Activity mActivity;
	long startTime = 0;
	private long lastTimeMs = 0;
	/**
	 * Gates onDrawFrame: it is false while the surface is being set up and true once the native
	 * side is initialized or its textures are reloaded.
	 */
	public boolean bReadyToRender = false;
	private boolean bInitialized = false;
	/**
	 * Cleared at the start of each onDrawFrame and set again before it returns; onSurfaceChanged
	 * waits for it to be true before reloading textures.
	 */
	public boolean bAuthorizedAndroidReLoadAllTextures = false;
	/**
	 * Static, so every instance shares the same size; it stays 320x240 until the first
	 * onSurfaceChanged.
	 */
	public static int width = 320;
	public static int height = 240;
	
    /**
     * The bundle keys must match the ones ActivityPlay.mHandler reads for each what code.
     */
    public void StartURL(String URLToStart) {
    	Message m = ActivityPlay.mHandler.obtainMessage();
        m.what = ActivityPlay.MSG_STARTURL;
        Bundle b = new Bundle(); 
        b.putString("URLToStart", URLToStart);
        m.setData(b);
        ActivityPlay.mHandler.sendMessage(m);
    }

    public void OpenURL(String URLToOpen) {
    	Message m = ActivityPlay.mHandler.obtainMessage();
        m.what = ActivityPlay.MSG_OPENURL;
        Bundle b = new Bundle(); 
        b.putString("URLToOpen", URLToOpen);
        m.setData(b);
        ActivityPlay.mHandler.sendMessage(m);
    }

	public void ShowDialog(String title, String message) {
    	Message m = ActivityPlay.mHandler.obtainMessage();
        m.what = ActivityPlay.MSG_SHOWSIMPLEDIALOG;
        Bundle b = new Bundle(); 
        b.putString("title", title);
        b.putString("message", message);
        m.setData(b);
        ActivityPlay.mHandler.sendMessage(m);
	}
	
    public void DeleteFile(String filename) {
    	Message m = ActivityPlay.mHandler.obtainMessage();
        m.what = ActivityPlay.MSG_DELETEFILE;
        Bundle b = new Bundle(); 
        b.putString("filename", filename);
        m.setData(b);
        ActivityPlay.mHandler.sendMessage(m);
    }

    /**
     * The flag travels as an int, not a boolean, under the key "bBottom".
     */
    public void InitAD(int bBottom) {
    	Message m = ActivityPlay.mHandler.obtainMessage();
        m.what = ActivityPlay.MSG_INITAD;
        Bundle b = new Bundle(); 
        b.putInt("bBottom", bBottom);
        m.setData(b);
        ActivityPlay.mHandler.sendMessage(m);
    }
    
    /**
     * Carries no Bundle, only the what code; the same holds for StopVideo and StopMusic.
     */
    public void FreeAD() {
    	Message m = ActivityPlay.mHandler.obtainMessage();
        m.what = ActivityPlay.MSG_FREEAD;
        ActivityPlay.mHandler.sendMessage(m);
    }
    
    public void PlayVideo(String video) {
    	Message m = ActivityPlay.mHandler.obtainMessage();
        m.what = ActivityPlay.MSG_STARTVIDEO;
        Bundle b = new Bundle(); 
        b.putString("videoPath", video);
        m.setData(b);
        ActivityPlay.mHandler.sendMessage(m);
    }

    public void PlayMusic(String music) {
    	Message m = ActivityPlay.mHandler.obtainMessage();
        m.what = ActivityPlay.MSG_PLAYMUSIC;
        Bundle b = new Bundle(); 
        b.putString("music", music);
        m.setData(b);
        ActivityPlay.mHandler.sendMessage(m);
    }

    public void SetMusicVolume(float vol) {
    	Message m = ActivityPlay.mHandler.obtainMessage();
        m.what = ActivityPlay.MSG_SETMUSICVOLUME;
        Bundle b = new Bundle(); 
        b.putFloat("vol", vol);
        m.setData(b);
        ActivityPlay.mHandler.sendMessage(m);
    }
    
    public void StopVideo() {
    	Message m = ActivityPlay.mHandler.obtainMessage();
        m.what = ActivityPlay.MSG_STOPVIDEO;
        ActivityPlay.mHandler.sendMessage(m);
    }

	public void StopMusic() {
		Message m = ActivityPlay.mHandler.obtainMessage();
        m.what = ActivityPlay.MSG_STOPMUSIC;
        ActivityPlay.mHandler.sendMessage(m);
	}
	
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		bReadyToRender = false;
	}
	
	public String getUserName() {
		Account[] accounts = AccountManager.get(mActivity).getAccountsByType("com.google");
		List<String> possibleEmails = new LinkedList<String>();
		for (Account account : accounts) {
			possibleEmails.add(account.name);
		}
		String userName = null;
		if (!possibleEmails.isEmpty() && possibleEmails.get(0) != null) {
			String email = possibleEmails.get(0);
			// split drops trailing empty strings, so an input such as "@host" still yields an
			// empty first element rather than an empty array.
			String[] parts = email.split("@");
			if (parts.length > 0 && parts[0] != null){
				userName = parts[0];
			}
		}
		return userName;                    
	
	}
	
	public void onSurfaceChanged(GL10 gl, int w, int h) {
		bReadyToRender = false;
		gl.glViewport(0, 0, w, h);
		width = w;
		height = h;
		// The native side is already initialized, so a later surface change only reloads textures
		// and skips AndroidInit.
		if(this.bInitialized){
			bReadyToRender = false;
			// Spins in 10 ms steps until onDrawFrame has finished a frame, so the reload never
			// overlaps a frame in progress; an interrupt is re-flagged rather than ending the
			// wait.
			while(!bAuthorizedAndroidReLoadAllTextures){
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			AndroidReLoadAllTextures();
			bReadyToRender = true;
			return;
		}
		// A locale without a country gives two blanks in its place.
		String countryCode = mActivity.getResources().getConfiguration().locale.getCountry() + "  ";
		String userName = getUserName();
		// For example, country "US" becomes "US  ", passing 'U' and 'S'; userName may be null.
		AndroidInit (width, height, countryCode.charAt(0), countryCode.charAt(1), userName);
		bInitialized = true;
		bReadyToRender = true;
		// Starts the frame clock, so the first onDrawFrame measures its delta from the end of
		// initialization.
		startTime = System.currentTimeMillis();
	}
	public void onDrawFrame(GL10 gl) {
		this.bAuthorizedAndroidReLoadAllTextures = false;
		// A null GL context skips the frame but still sets the flag, so onSurfaceChanged is not
		// left waiting.
		if(gl == null){
			this.bAuthorizedAndroidReLoadAllTextures = true;
			return; 
		}
		if(this.bInitialized  && bReadyToRender){
			// ActivityPlay raises this flag; clearing it first means BackFromStartURL reaches the
			// native side at most once per raise.
			if(ActivityPlay.bBackFromStartURL){
				ActivityPlay.bBackFromStartURL = false;
				BackFromStartURL(ActivityPlay.ValTrigger);
			}
			long endTime = System.currentTimeMillis();
			long dt = endTime - startTime;
			// Holds frames to at least 33 ms, about 30 per second. For example, dt = 20 sleeps 13
			// ms and re-measures, giving about 33; dt = 50 passes through unchanged.
			if(dt < 33){
				SystemClock.sleep(33 - dt);
				endTime = System.currentTimeMillis();
				dt = endTime - startTime;
			}
			// Each delta runs from the end of one frame to the end of the next, including any
			// sleep.
			startTime = endTime;
			AndroidLoop(dt);
			this.bAuthorizedAndroidReLoadAllTextures = true;
		}else{
			this.bAuthorizedAndroidReLoadAllTextures = true;
		}
	}

    /** Native methods. */
    public native void AndroidInit (int width, int height, char countryCode1, char countryCode2, String userName);
    public native int	 AndroidLoop(long delta);
    public native void AndroidReLoadAllTextures();
    public native void AndroidMove(float x, float y, int pointerId);
    public native void AndroidLButtonDown(float x, float y, int pointerId);    
    public native void AndroidLButtonUp(float x, float y, int pointerId);
	public native void BackFromStartURL(int valTrigger); 
	

	/** Load the shared libraries. */
	static {
		// Runs when the class is initialized, before any native method can be called; it fails if
		// libDG is not packaged.
		System.loadLibrary("DG");
	}


	private static final int INVALID_POINTER_ID = -1;
	private int mActivePointerId = INVALID_POINTER_ID;
	/**
	 * Coordinates are divided by the surface size, so the native side gets 0..1 values. For
	 * example, x = 160 on a 320-wide surface gives 0.5.
	 */
	public void onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		int pointerId = -1;
		int pointerIndex = -1;
		 float xx = 0;
		 float yy = 0;
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			// Takes the index of the pointer that changed from the action bits; for ACTION_DOWN it
			// is 0.
			pointerIndex = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
			pointerId = event.getPointerId(pointerIndex);
			 xx = event.getX(pointerIndex)/width;
			 yy = event.getY(pointerIndex)/height;
			this.AndroidLButtonDown(xx, yy, pointerIndex);
			break;
		case MotionEvent.ACTION_MOVE: {
			// Report every active pointer
			  final int pointerCount = event.getPointerCount();
			  // A move event can carry several pointers, so each one is reported with its index.
			  for (int i = 0; i < pointerCount; i++) {
				    pointerIndex = i;
					pointerId = event.getPointerId(pointerIndex);
					 xx = event.getX(pointerIndex)/width;
					 yy = event.getY(pointerIndex)/height;
					this.AndroidMove(xx, yy, pointerIndex);
				  }
			break;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_CANCEL:
			// Up and cancel are handled alike, so a cancelled gesture still ends with a button-up
			// on the native side.
			pointerIndex = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
			pointerId = event.getPointerId(pointerIndex);
			 xx = event.getX(pointerIndex)/width;
			 yy = event.getY(pointerIndex)/height;
			this.AndroidLButtonUp(xx, yy, pointerIndex);
			break;
		}
	}

	
}
