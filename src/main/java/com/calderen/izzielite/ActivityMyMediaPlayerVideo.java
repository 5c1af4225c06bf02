/*
 * Full-screen player for the video path sent by ActivityPlay's MSG_STARTVIDEO. Completion, a
 * playback error, BACK and stopVideo called from MSG_STOPVIDEO each run the same three steps:
 * restart the game music through ActivityPlay.resumeGame, tell the DG library through
 * AndroidEndOfVideo, and finish. The static running field holds the latest instance so the static
 * handler in ActivityPlay can reach it.
 */
package com.calderen.izzielite;

import android.app.Activity;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.VideoView;

/**
 * Plays the file named by the "videoPath" extra. Completion, error, BACK or the engine's StopVideo
 * each resume game music, notify native code and finish.
 */
public class ActivityMyMediaPlayerVideo extends Activity implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	static {

		// Loads the DG library, which provides AndroidEndOfVideo.
		System.loadLibrary("DG");
	}

	/** The video playing now, so that MSG_STOPVIDEO can end it. */
	static ActivityMyMediaPlayerVideo running;

	private VideoView mPreview;
	public String videoPath;
	private boolean _active;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		_active = false;
		running = this;
		setContentView(R.layout.videoview);
		mPreview = (VideoView) findViewById(R.id.surface_view);
		// The intent must carry extras with a videoPath string; getExtras() returns null when
		// there are none, and this line then throws.
		videoPath = getIntent().getExtras().getString("videoPath");
		mPreview.setOnCompletionListener(this);
		mPreview.setOnErrorListener(this);
		mPreview.setKeepScreenOn(true);
		mPreview.setVideoPath(videoPath);
		mPreview.requestFocus();
		mPreview.start();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { // Intercepte les
															// touches
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// BACK ends playback through stopVideo, and the default key handling still runs
			// afterwards.
			stopVideo();
		}
		return super.onKeyDown(keyCode, event);

	}

	/**
	 * Package-private so that ActivityPlay's MSG_STOPVIDEO can end the video early; playback stops
	 * before the music resumes.
	 */
	void stopVideo() {
		_active = true;
		mPreview.stopPlayback();
		mPreview.clearFocus();
		ActivityPlay.resumeGame();
		AndroidEndOfVideo();
		finish();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
		}

		// Returning true consumes every touch, so taps neither end nor control the video.
		return true;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		_active = true;
		ActivityPlay.resumeGame();
		AndroidEndOfVideo();
		finish();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {

		ActivityPlay.resumeGame();
		AndroidEndOfVideo();
		finish();
		// Returning true marks the error as handled, so MediaPlayer does not follow it with
		// onCompletion, and the end steps run once.
		return true;
	}

	public native void AndroidEndOfVideo();

}
