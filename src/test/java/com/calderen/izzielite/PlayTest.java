/*
 * Exercises ActivityPlay's screen and the renderer calls the engine makes. Each of those calls
 * reaches the activity's handler on the main thread, so most tests make the call and then run the
 * main looper until its effect appears. Input is fed straight to the game view and to the
 * activity. Each effect is read from the engine's call log, the dialog on screen, the started
 * intent, the file system or the banner's layout. touch builds multi-pointer events for the view,
 * and assertDialog checks and dismisses the latest dialog.
 */
package com.calderen.izzielite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.ads.AdView;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The play screen and the engine's calls that reach its handler. */
public class PlayTest extends ShellTest {

	@Test
	public void playHoldsTheGameViewAndAHiddenBanner() {
		ActivityPlay play = play();
		RelativeLayout layout = play.findViewById(R.id.mainLayout);
		assertTrue(layout.getChildAt(0) instanceof GLSurfaceView);
		assertTrue(layout.getChildAt(1) instanceof AdView);
		// The banner is in the layout from the start but stays GONE until the engine asks for it.
		assertEquals(View.GONE, layout.getChildAt(1).getVisibility());
		assertFalse(play.isFinishing());
		// Starting the play screen makes exactly one engine call, which passes the data folder and
		// the files folder.
		assertEquals("AndroidSetPath(" + files() + "/DATAS/, " + files() + "/)\n", engine());
	}

	@Test
	public void playWithNoDataFinishes() {
		// No DATAS folder was made, so the screen finishes with RESULT_OK and never calls the
		// engine.
		Activity play = start(ActivityPlay.class, null);
		assertTrue(play.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(play).getResultCode());
		assertEquals("", engine());
	}

	/**
	 * Each pair in xy is one pointer's x and y, for example four values make two pointers, and an
	 * odd last value is dropped. Pointer ids start at 5, so the engine's third argument, 0 or 1,
	 * is the pointer index and not the id.
	 */
	static MotionEvent touch(int action, float... xy) {
		int count = xy.length / 2;
		PointerProperties[] properties = new PointerProperties[count];
		PointerCoords[] coords = new PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new PointerProperties();
			properties[i].id = 5 + i;
			coords[i] = new PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// All other fields are zero, except the x and y precision, which are 1.
		return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void touchesReachTheEngineOnTheGlThread() throws Exception {
		ActivityPlay play = play();
		RelativeLayout layout = play.findViewById(R.id.mainLayout);
		View game = layout.getChildAt(0);
		// Coordinates reach the engine divided by the view size: w / 2 and h / 4 become 0.5 and
		// 0.25.
		float w = MyRenderer.width, h = MyRenderer.height;
		game.onTouchEvent(touch(MotionEvent.ACTION_DOWN, w / 2, h / 4));
		// Pointer index 1, shifted into the action, marks the second pointer as the one going
		// down, so only that pointer is reported, as (0.25, 0.5, 1).
		game.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
				w / 2, h / 4, w / 4, h / 2));
		// A move reports every pointer, with one AndroidMove each.
		game.onTouchEvent(touch(MotionEvent.ACTION_MOVE, w / 4, h / 4, w / 2, h / 2));
		game.onTouchEvent(touch(MotionEvent.ACTION_UP, w, h));
		String expected = "AndroidLButtonDown(0.5, 0.25, 0)\nAndroidLButtonDown(0.25, 0.5, 1)\n"
				+ "AndroidMove(0.25, 0.25, 0)\nAndroidMove(0.5, 0.5, 1)\nAndroidLButtonUp(1, 1, 0)\n";
		// Events are queued to the GL thread, so the test waits in the log for the last one.
		idleUntil(() -> engine().endsWith("AndroidLButtonUp(1, 1, 0)\n"));
		assertTrue(engine(), engine().endsWith(expected));
	}

	@Test
	public void aTouchKeepsItsPlaceWhenItsEventIsReused() throws Exception {
		ActivityPlay play = play();
		GLSurfaceView game = (GLSurfaceView) ((RelativeLayout) play.findViewById(R.id.mainLayout)).getChildAt(0);
		CountDownLatch busy = new CountDownLatch(1);
		// Holding the GL thread for up to five seconds keeps the first touch queued while its
		// event is recycled and overwritten.
		game.queueEvent(() -> await(busy, 5));
		MotionEvent down = touch(MotionEvent.ACTION_DOWN, MyRenderer.width / 2, MyRenderer.height / 4);
		game.onTouchEvent(down);
		down.recycle(); // as Android does once the view returns, so the next event may reuse it
		// This new event may take the recycled one from the pool, yet the engine must still see
		// the first touch's coordinates; that works only if they were read before the event was
		// queued.
		touch(MotionEvent.ACTION_DOWN, MyRenderer.width, MyRenderer.height);
		busy.countDown();
		idleUntil(() -> engine().contains("AndroidLButtonDown"));
		assertTrue(engine(), engine().endsWith("AndroidLButtonDown(0.5, 0.25, 0)\n"));
	}

	@Test
	public void menuGoesToTheEngineAndBackHidesTheGame() {
		ActivityPlay play = play();
		play.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		play.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		// The menu key reaches the engine as key 19, on both down and up.
		assertTrue(engine().endsWith("AndroidGameKeyDown(19)\nAndroidGameKeyUp(19)\n"));
		play.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		play.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Back sends the task behind others instead of finishing the screen.
		assertTrue(shadowOf(play).isTaskMovedToBack());
		assertFalse(play.isFinishing());
	}

	/**
	 * The dialog must not be cancelable and must close through its ok button; the looper run lets
	 * the dismissal take effect.
	 */
	static void assertDialog(String title, String message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(title, shadowOf(dialog).getTitle());
		assertEquals(message, shadowOf(dialog).getMessage());
		assertFalse(shadowOf(dialog).isCancelable());
		assertEquals("ok", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void theEngineShowsDialogs() throws Exception {
		MyRenderer renderer = renderer(play());
		renderer.ShowDialog("Level 2", "Well done");
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertDialog("Level 2", "Well done");

		// A dialog from a URL is sent straight to the static handler, with its title and message
		// under those keys in the message's data.
		Message fromUrl = ActivityPlay.mHandler.obtainMessage(ActivityPlay.MSG_SHOWDIALOGFROMURL);
		Bundle data = new Bundle();
		data.putString("title", "News");
		data.putString("message", "A new level");
		fromUrl.setData(data);
		fromUrl.sendToTarget();
		// The test waits on the title, because the first dialog stays the latest one until the new
		// one is shown.
		idleUntil(() -> "News".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		assertDialog("News", "A new level");
	}

	@Test
	public void theEngineDeletesAFile() throws Exception {
		MyRenderer renderer = renderer(play());
		File save = new File(files(), "save.dat");
		assertTrue(save.createNewFile());
		renderer.DeleteFile(save.getPath());
		// The deletion runs through the handler, so the file may still exist right after the call.
		idleUntil(() -> !save.exists());
		assertFalse(save.exists());
	}

	@Test
	public void theEngineOpensAUrl() throws Exception {
		ActivityPlay play = play();
		renderer(play).OpenURL("http://example.com/more");
		idleUntil(() -> shadowOf(play).peekNextStartedActivity() != null);
		Intent browser = shadowOf(play).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The link opens as an ACTION_VIEW intent that carries the URL as its data.
		assertEquals("http://example.com/more", browser.getDataString());
	}

	@Test
	public void theBannerShowsWhereAskedUntilFreed() throws Exception {
		ActivityPlay play = play();
		MyRenderer renderer = renderer(play);
		// The banner is kept in a local variable because FreeAD sets the static field to null.
		AdView banner = ActivityPlay.adView;
		renderer.InitAD(1);
		idleUntil(() -> banner.getVisibility() == View.VISIBLE);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) banner.getLayoutParams();
		assertEquals(View.VISIBLE, banner.getVisibility());
		// Argument 1 aligns the banner with the parent's bottom and leaves its top rule unset.
		assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
		assertEquals(0, params.getRules()[RelativeLayout.ALIGN_PARENT_TOP]);

		renderer.FreeAD();
		idleUntil(() -> ActivityPlay.adView == null);
		assertNull(ActivityPlay.adView);
		// After FreeAD, InitAD(0) leaves the released banner's rules as they were, so its top rule
		// stays 0.
		renderer.InitAD(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, params.getRules()[RelativeLayout.ALIGN_PARENT_TOP]);
	}
}
