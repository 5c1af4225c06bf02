/*
 * Hosts the native game: onCreate points the DG library at the extracted DATAS folder, adds the
 * OpenGL view and a hidden ad banner, and finishes with RESULT_OK when that folder is absent. The
 * static mHandler carries requests by message code for music, dialogs, file deletion, browser
 * links, an HTTP trigger, ads and video, acting through stContext and the shared MediaPlayer mp.
 * pauseGame and resumeGame are shared with the video activity. Touches go to the renderer on the
 * GL thread, MENU goes to native code as key 19, and averaged orientation reaches
 * AndroidAccelerometer only when sensors are enabled. mSecondHandler ends the activity with
 * RESULT_PLAYEDSUCCESSFULLY.
 */
package com.calderen.izzielite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ActivityPlay extends Activity implements SensorEventListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

	static {
		System.loadLibrary("DG");
	}

	/**
	 * Set to this activity in onCreate and needed before any message arrives: mHandler uses it as
	 * the dialog and intent context and casts it to ActivityPlay for the music listeners.
	 */
	public static Context stContext;

	public native void AndroidSetPath(String fullPathDatas, String fullPathDesk);

	public native void AndroidAccelerometer(float x, float y, float z);

	public static native void AndroidStopAllWav();

	public native void AndroidEndOfMusic();

	public native void AndroidGameKeyDown(int key);

	public native void AndroidUninit();

	public native void AndroidGameKeyUp(int key);

	/**
	 * This is 2/π; multiplying an angle in radians by it maps a quarter turn to 1, so a pitch of
	 * −π/4 becomes −0.5.
	 */
	private static final float TWO_INV_PI = 0.63661977236758134307553505349006f;

	private static final boolean USE_SENSOR_PORTRAIT = true;
	/**
	 * While this is true, onCreate clears both sensor flags, so onResume registers no listener and
	 * AndroidAccelerometer is never called.
	 */
	private static final boolean NO_USE_SENSOR = true;

	public String pathToDatas;
	/**
	 * mHandler handles codes 1 to 12 through msg.what; MSG_PREPARETOFINISH goes to mSecondHandler.
	 */
	public static final int MSG_PLAYMUSIC = 1;
	public static final int MSG_SHOWSIMPLEDIALOG = 2;
	public static final int MSG_SHOWDIALOGFROMURL = 3;
	public static final int MSG_DELETEFILE = 4;
	public static final int MSG_OPENURL = 5;
	public static final int MSG_STARTURL = 6;
	public static final int MSG_INITAD = 7;
	public static final int MSG_FREEAD = 8;
	public static final int MSG_STARTVIDEO = 9;
	public static final int MSG_STOPVIDEO = 10;
	public static final int MSG_SETMUSICVOLUME = 11;
	public static final int MSG_STOPMUSIC = 12;
	public static final int MSG_PREPARETOFINISH = 13;

	static RelativeLayout.LayoutParams adsParams;
	/**
	 * True only between the player's onPrepared callback and the next reset or release; volume and
	 * stop requests do nothing while it is not true.
	 */
	static Boolean bMpPrepared;
	static Boolean bFinishing = false;
	/**
	 * Set true by the MSG_STARTURL thread once ValTrigger holds its final value.
	 */
	static Boolean bBackFromStartURL = false;
	static MediaPlayer mp;
	static RelativeLayout layout;
	static AdView adView = null;
	public static int Trigger = 0;
	/**
	 * Holds -1 while a MSG_STARTURL request is pending, the integer the server sent on success, or
	 * -404 on any failure.
	 */
	public static int ValTrigger = -1;

	public static final Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {

			Bundle data = msg.getData();

			switch (msg.what) {
			case MSG_PLAYMUSIC: {
				String music = data.getString("music");
				bMpPrepared = false;
				// An existing player is reused through reset(); bMpPrepared stays false until
				// onPrepared starts playback.
				if (mp == null) {
					mp = new MediaPlayer();
				} else
					mp.reset();
				mp.setOnCompletionListener((ActivityPlay) stContext);
				mp.setOnErrorListener((ActivityPlay) stContext);
				try {
					// A bad path is swallowed here; prepareAsync then throws
					// IllegalStateException, also swallowed, so no music plays and bMpPrepared
					// stays false.
					mp.setDataSource(music);
				} catch (IllegalArgumentException | IllegalStateException
						| IOException e) {

				}
				// prepareAsync returns at once, and the player starts only in this callback,
				// without looping; onCompletion then reports the end to native code.
				mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					public void onPrepared(MediaPlayer mp) {
						mp.setLooping(false);
						mp.start();
						bMpPrepared = true;
					}
				});
				try {
					mp.prepareAsync();
				} catch (IllegalStateException e) {
				}
				break;
			}

			case MSG_SHOWSIMPLEDIALOG: {

				String title = data.getString("title");
				String message = data.getString("message");

				AlertDialog.Builder builder = new AlertDialog.Builder(
						stContext);
				builder.setTitle(title);
				builder.setMessage(message);
				builder.setPositiveButton("ok",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});

				builder.setCancelable(false);
				builder.create().show();
				break;
			}
			case MSG_SHOWDIALOGFROMURL: {
				String title = data.getString("title");
				String message = data.getString("message");

				// Builds the same non-cancelable, single-button dialog as MSG_SHOWSIMPLEDIALOG
				// from the title and message already in the bundle.
				AlertDialog.Builder builder = new AlertDialog.Builder(stContext);
				builder.setTitle(title);
				builder.setMessage(message);
				builder.setPositiveButton("ok",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});

				builder.setCancelable(false);
				builder.create().show();
				break;
			}
			case MSG_DELETEFILE: {
				String filename = data.getString("filename");
				File file = new File(filename);
				// A missing file or a failed delete is ignored, and a folder that is not empty is
				// left in place.
				file.delete();
				break;
			}
			case MSG_OPENURL: {
				Uri uriUrl = Uri.parse(data.getString("URLToOpen"));
				// The URL opens in whichever activity handles ACTION_VIEW for it, started through
				// stContext.
				Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
				stContext.startActivity(launchBrowser);
				break;
			}
			case MSG_STARTURL: {
				String URLToStart = data.getString("URLToStart");
				// Reset before the thread starts, so a reader sees -1 until the answer arrives.
				ValTrigger = -1;
				// The request runs on its own thread, which waits up to 10 s to connect and 10 s
				// for each socket read while the game goes on.
				new Thread(new Runnable() {
					public void run() {
						try {
							HttpParams httpParameters = new BasicHttpParams();
							int timeoutConnection = 10000;
							HttpConnectionParams.setConnectionTimeout(httpParameters,
									timeoutConnection);
							int timeoutSocket = 10000;
							HttpConnectionParams.setSoTimeout(httpParameters,
									timeoutSocket);
							HttpClient httpclient = new DefaultHttpClient(httpParameters);
							// The body's lines are joined without separators and then parsed: a
							// body of "42\n" gives 42, while "ok" throws NumberFormatException, an
							// IllegalArgumentException, and gives -404.
							ValTrigger = Integer.valueOf(inputStreamToString(httpclient
									.execute(new HttpGet(URLToStart)).getEntity()
									.getContent()));
						} catch (IllegalArgumentException e) {
							ValTrigger = -404;
						} catch (ClientProtocolException e) {
							ValTrigger = -404;
						} catch (IOException e) {
							ValTrigger = -404;
						} catch (Exception e) {
							ValTrigger = -404;
						}

						bBackFromStartURL = true;
					}
				}).start();
				break;
			}
			case MSG_INITAD: {
				// adView is null after MSG_FREEAD, and showing is then skipped; a nonzero bBottom
				// pins the banner to the bottom edge, and zero pins it to the top.
				if (adView != null) {
					int bBottom = data.getInt("bBottom");
					if (bBottom != 0) {
						adsParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					} else
						adsParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					adView.setVisibility(View.VISIBLE);
				}
				break;

			}
			case MSG_FREEAD: {
				if (adView != null) {
					adView.destroy();
					// Cleared after destroy so that later MSG_INITAD and MSG_FREEAD messages skip
					// the banner.
					adView = null;
				}
				break;

			}
			case MSG_STARTVIDEO: {
				// Sound effects and music pause before the video starts; every way the video
				// activity ends calls resumeGame.
				pauseGame();
				String videoPath = data.getString("videoPath");
				Intent myIntent = new Intent(stContext,
						ActivityMyMediaPlayerVideo.class);
				myIntent.putExtra("videoPath", videoPath);
				stContext.startActivity(myIntent);
				break;
			}
			case MSG_STOPVIDEO: {
				// Only a video that is not already finishing is stopped, so stopVideo does not run
				// twice for one activity.
				if (ActivityMyMediaPlayerVideo.running != null
						&& !ActivityMyMediaPlayerVideo.running.isFinishing())
					ActivityMyMediaPlayerVideo.running.stopVideo();
				break;
			}
			case MSG_SETMUSICVOLUME: {
				float vol = data.getFloat("vol");
				try {
					if (bMpPrepared && mp != null) {
						mp.setVolume(vol, vol);
					}
				} catch (Exception e) {
				}
				break;
			}
			case MSG_STOPMUSIC: {
				try {
					// The player is released only once it is prepared and only while bFinishing is
					// false; the next MSG_PLAYMUSIC then creates a new one.
					if (!bFinishing && bMpPrepared && mp != null) {
						mp.release();
						mp = null;
						bMpPrepared = false;
					}
				} catch (Exception e) {

				}
				break;
			}
			default:
				break;

			}
		}

	};

	/**
	 * Reads every line and joins them with their line breaks removed; after a read error it
	 * returns the text read so far.
	 */
	static String inputStreamToString(InputStream is) {
		String line = "";
		String total = "";
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));
		try {
			while ((line = rd.readLine()) != null) {
				total += line;
			}
		} catch (IOException e) {
			e.printStackTrace();

		}
		return total;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mp != null) {
			mp.stop();
			mp.release();
			// The released player is the shared one; the next MSG_PLAYMUSIC builds a fresh one.
			ActivityPlay.mp = null;
		}
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Tells native code the track has ended; the player is kept so the next MSG_PLAYMUSIC can
		// reuse it.
		AndroidEndOfMusic();
	}

	@Override
	public void finish() {
		// The shared player is released before finishing so that the music stops with this
		// activity.
		if (mp != null) {
			mp.release();
			mp = null;
		}
		super.finish();
	}

	private MyGLSurfaceView mGLView;

	private MyRenderer myRenderer;

	private SensorManager sensorManager = null;
	boolean bHasAccel = false;
	boolean bHasMagnetic = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.play);
		stContext = this;

		// The view's constructor assigns myRenderer, so the renderer exists from the next line on.
		mGLView = new MyGLSurfaceView(this);
		myRenderer.bReadyToRender = false;
		layout = (RelativeLayout) findViewById(R.id.mainLayout);
		layout.addView(mGLView);
		adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		adView.loadAd(new AdRequest());
		// Kept static so that MSG_INITAD can add a position rule later; the banner stays hidden
		// until then.
		adsParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		layout.addView(adView, adsParams);
		adView.setVisibility(View.GONE);
		bFinishing = false;

		String packageName = getPackageName();
		File appFiles = new File(Environment.getExternalStorageDirectory()
				+ File.separator + "Android" + File.separator + "data"
				+ File.separator + packageName + File.separator
				+ getString(R.string.app_name) + File.separator + "files");
		// mkdirs returns true only when it creates the folder just now, so a new folder means no
		// data yet; onCreate keeps running, and the DATAS test below finishes it again.
		if (appFiles.mkdirs()) {
			setResult(RESULT_OK);
			finish();
		}

		pathToDatas = appFiles.getAbsolutePath();
		File appDirDATAS = new File(pathToDatas + File.separator + "DATAS");
		if (appDirDATAS.exists()) {

			// Native code receives the DATAS folder and the files folder, each ending with a
			// separator.
			AndroidSetPath(pathToDatas + File.separator + "DATAS"
					+ File.separator, pathToDatas + File.separator);

			sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

			bHasAccel = sensorManager.getSensorList(
					Sensor.TYPE_ACCELEROMETER).size() > 0;
			bHasMagnetic = sensorManager.getSensorList(
					Sensor.TYPE_MAGNETIC_FIELD).size() > 0;

			if (bHasMagnetic) {

			}

			// Sensor input is disabled
			if (NO_USE_SENSOR) {
				bHasMagnetic = false;
				bHasAccel = false;
			}

		} else {
			setResult(RESULT_OK);
			finish();
		}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	static void pauseGame() {
		// Stops all native sound effects and pauses the music; used by onPause and before a video
		// starts.
		AndroidStopAllWav();
		if (mp != null && mp.isPlaying()) {
			mp.pause();
		}

	}

	static void resumeGame() {
		// Restarts the music when it is not playing; used by onResume and when a video ends.
		if (mp != null && !mp.isPlaying()) {
			mp.start();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (sensorManager != null && bHasAccel)
			sensorManager.unregisterListener(this,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));

		if (sensorManager != null && bHasMagnetic)
			sensorManager.unregisterListener(this,
					sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD));

		pauseGame();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The result of registerListener replaces the flag, so a sensor that fails to register is
		// skipped on every later pause and resume.
		if (sensorManager != null && bHasAccel)
			bHasAccel = sensorManager.registerListener(this,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_GAME);

		if (sensorManager != null && bHasMagnetic)
			bHasMagnetic = sensorManager.registerListener(this,
					sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
					SensorManager.SENSOR_DELAY_GAME);

		resumeGame();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { // Intercepte les
															// touches
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// MENU reaches native code as game key 19 when pressed, and onKeyUp releases the same
			// code.
			AndroidGameKeyDown(19);
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// BACK sends the task to the background rather than closing the game.
			moveTaskToBack(true);
		}
		return super.onKeyDown(keyCode, event); // On "propage" le traitement
												// au parent
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) { // Intercepte les
															// touches
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			AndroidGameKeyUp(19);
		}

		return super.onKeyDown(keyCode, event); // On "propage" le traitement
												// au parent
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			accel(event);
		}
		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			mag(event);
		}

	}

	private void accel(SensorEvent event) {
		if (m_lastAccels == null) {
			m_lastAccels = new float[3];
		}
		// Only the latest accelerometer values are kept; orientation is recomputed when a magnetic
		// reading arrives.
		System.arraycopy(event.values, 0, m_lastAccels, 0, 3);
	}

	private void mag(SensorEvent event) {

		if (m_lastMagFields == null) {
			m_lastMagFields = new float[3];
		}
		System.arraycopy(event.values, 0, m_lastMagFields, 0, 3);
		// At least one accelerometer reading is needed first, because getRotationMatrix combines
		// both sensors.
		if (m_lastAccels != null) {
			computeOrientation();
		}

	}

	float[] m_lastAccels;
	float[] m_lastMagFields;
	private float[] m_rotationMatrix = new float[16];
	private float[] m_remappedR = new float[16];
	private float[] m_orientation = new float[4];
	static final int AVERAGE_BUFFER = 30;
	float[] m_prevPitch = new float[AVERAGE_BUFFER];
	float m_lastPitch = 0.f;
	float m_lastYaw = 0.f;
	int m_pitchIndex = 0;
	float[] m_prevRoll = new float[AVERAGE_BUFFER];
	float m_lastRoll = 0.f;
	int m_rollIndex = 0;

	private void computeOrientation() {
		// getRotationMatrix returns false when the readings give no usable matrix, and then
		// nothing is sent.
		if (SensorManager.getRotationMatrix(m_rotationMatrix, null,
				m_lastAccels, m_lastMagFields)) {
			SensorManager.getOrientation(m_rotationMatrix, m_orientation);

			// Orientation contains: azimuth, pitch and roll

			float yaw = m_orientation[0] * TWO_INV_PI;
			float pitch = m_orientation[1] * TWO_INV_PI;
			float roll = m_orientation[2] * TWO_INV_PI;

			// Each angle has its own filter: index 0 smooths yaw, 1 smooths pitch and 2 smooths
			// roll.
			m_lastYaw = m_filters[0].append(yaw);
			m_lastPitch = m_filters[1].append(pitch);
			m_lastRoll = m_filters[2].append(roll);

			// Native code receives yaw, negated roll and pitch as its x, y and z.
			AndroidAccelerometer(m_lastYaw, -m_lastRoll, m_lastPitch);
		}

	}

	// Moving average over the last AVERAGE_BUFFER values
	private class Filter {

		/**
		 * Shadows the outer AVERAGE_BUFFER of 30, so each filter averages only its last 10 values.
		 */
		final static int AVERAGE_BUFFER = 10;

		float[] m_arr = new float[AVERAGE_BUFFER];
		int m_idx = 0;

		public float append(float val) {
			// Overwrites the oldest slot in a ring of 10; until 10 values have arrived the empty
			// slots count as zero, so a first value of 0.5 averages to 0.05.
			m_arr[m_idx] = val;

			++m_idx;
			if (m_idx == AVERAGE_BUFFER) {
				m_idx = 0;
			}

			return avg();
		}

		public float avg() {

			float sum = 0f;
			for (float x : m_arr) {
				sum += x;
			}

			// Divides by the full buffer length, not by the number of values appended so far.
			return sum / AVERAGE_BUFFER;
		}

	}

	Filter[] m_filters = new Filter[] { new Filter(), new Filter(),
			new Filter() };

	private float m_tiltCentreX = 0, m_tiltCentreY = 0, m_tiltCentreZ = 0;

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	class MyGLSurfaceView extends GLSurfaceView {

		MyRenderer mRenderer;

		public MyGLSurfaceView(Activity activity) {

			super(activity);

			myRenderer = new MyRenderer(activity);

			setEGLConfigChooser(new EGLConfigChooser() {

				@Override
				public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
					// Asks for a 24-bit depth buffer, or a 16-bit one on a device that has none, and
					// uses the first config returned.
					int[] attributes = new int[] {
							EGL10.EGL_DEPTH_SIZE,
							24,
							EGL10.EGL_NONE };
					EGLConfig[] configs = new EGLConfig[1];
					int[] result = new int[1];
					egl.eglChooseConfig(display, attributes, configs, 1,
							result);
					if (result[0] == 0) {
						attributes[1] = 16;
						egl.eglChooseConfig(display, attributes, configs, 1,
								result);
					}
					return configs[0];
				}
			});

			setRenderer(myRenderer);
		}

		public boolean onTouchEvent(MotionEvent sent) {
			// Android reuses the sent event once this returns, so the GL thread gets a copy.
			final MotionEvent event = MotionEvent.obtain(sent);
			// After a press is queued the UI thread sleeps 100 ms, which delays the input that
			// follows; all other actions are queued at once.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				try {
					queueEvent(new Runnable() {
						@Override
						public void run() {
							myRenderer.onTouchEvent(event);
						}
					});
					Thread.sleep(100);

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				queueEvent(new Runnable() {
					@Override
					public void run() {
						myRenderer.onTouchEvent(event);
					}
				});
			}
			return true;
		}

	}

	public float oldX;
	public float oldY;
	boolean isMultiTouch = false;

	/**
	 * Bound to the thread that creates the activity; MSG_PREPARETOFINISH sets
	 * RESULT_PLAYEDSUCCESSFULLY and closes the game.
	 */
	public Handler mSecondHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_PREPARETOFINISH: {
				setResult(DGandroidActivity.RESULT_PLAYEDSUCCESSFULLY);
				finish();
				break;
			}

			default:
				break;

			}
		}
	};
}
