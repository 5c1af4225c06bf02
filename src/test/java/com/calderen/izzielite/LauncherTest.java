/*
 * Drives the launcher DGandroidActivity through its child screens as Android would: each test
 * takes the intent the launcher started for a result, starts that activity with follow, lets it
 * finish, and hands its result code back with giveBack. The tests cover a first run that unpacks
 * DATAS and then plays, a run where DATAS already holds files, an unpack that cannot write, and
 * the game's quit message.
 */
package com.calderen.izzielite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The launcher, the unpacking of the game data and quitting the game. */
public class LauncherTest extends ShellTest {

	/** Starts what the launcher asked for, as Android would. */
	static Activity follow(IntentForResult started, Class<? extends Activity> expected) {
		// Fails when the launcher aimed at another screen; the same intent then starts the child,
		// so whatever it carries reaches it.
		assertEquals(expected.getName(), started.intent.getComponent().getClassName());
		return start(expected, started.intent);
	}

	static void giveBack(Activity launcher, IntentForResult started, Activity child) {
		// Robolectric finds the request code by matching the intent to the pending request, then
		// calls the launcher's onActivityResult with the child's result code and no data.
		shadowOf(launcher).receiveResult(started.intent, shadowOf(child).getResultCode(), null);
	}

	@Test
	public void launchUnpacksTheDataThenPlays() throws Exception {
		// With no DATAS yet, the launcher's first request once it is resumed is the unpacking.
		DGandroidActivity launcher = Robolectric.setupActivity(DGandroidActivity.class);
		IntentForResult extract = shadowOf(launcher).getNextStartedActivityForResult();
		assertEquals(DGandroidActivity.REQUESTCODE_EXTRACTDATAS, extract.requestCode);
		Activity unpack = follow(extract, ActivityExtractDatas.class);
		// The unpacking finishes only after the main looper has run, so the test waits for it
		// instead of checking at once.
		idleUntil(unpack::isFinishing);
		assertEquals(DGandroidActivity.RESULT_DATASEXTRACTED, shadowOf(unpack).getResultCode());
		assertEquals("1\n", Files.readString(new File(files(), "DATAS/version.txt").toPath()));

		// The launcher starts the game only once this result is handed back.
		giveBack(launcher, extract, unpack);
		IntentForResult play = shadowOf(launcher).getNextStartedActivityForResult();
		assertEquals(DGandroidActivity.REQUESTCODE_PLAY, play.requestCode);
		Activity game = follow(play, ActivityPlay.class);
		assertFalse(game.isFinishing());
		// Both paths end with a slash: first the data folder, then the files folder.
		assertTrue(engine(), engine().contains("AndroidSetPath(" + files() + "/DATAS/, " + files() + "/)"));
	}

	@Test
	public void unpackingStopsAtOnceWhenTheDataIsThere() throws Exception {
		File old = new File(files(), "DATAS/old.dat");
		old.getParentFile().mkdirs();
		old.createNewFile();
		// DATAS already holds a file, so the unpack screen finishes during setup, before any
		// looper run, without touching the old file or writing version.txt.
		Activity unpack = start(ActivityExtractDatas.class, null);
		assertTrue(unpack.isFinishing());
		assertEquals(DGandroidActivity.RESULT_DATASEXTRACTED, shadowOf(unpack).getResultCode());
		assertTrue(old.exists());
		assertFalse(new File(files(), "DATAS/version.txt").exists());
	}

	@Test
	public void aFailedUnpackFinishesTheLauncher() throws Exception {
		files().getParentFile().mkdirs();
		files().createNewFile(); // nothing can be written under it
		DGandroidActivity launcher = Robolectric.setupActivity(DGandroidActivity.class);
		IntentForResult extract = shadowOf(launcher).getNextStartedActivityForResult();
		Activity unpack = follow(extract, ActivityExtractDatas.class);
		idleUntil(unpack::isFinishing);
		// Because the files folder is a plain file, creating DATAS under it fails and the unpack
		// reports RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(unpack).getResultCode());
		giveBack(launcher, extract, unpack);
		assertTrue(launcher.isFinishing());
		// A cancelled unpack ends the launcher without starting the game.
		assertEquals(null, shadowOf(launcher).getNextStartedActivityForResult());
	}

	@Test
	public void quittingTheGameFinishesTheLauncher() throws Exception {
		new File(files(), "DATAS").mkdirs();
		DGandroidActivity launcher = Robolectric.setupActivity(DGandroidActivity.class);
		IntentForResult play = shadowOf(launcher).getNextStartedActivityForResult();
		// With DATAS present, the launcher's first request is the game itself.
		assertEquals(DGandroidActivity.REQUESTCODE_PLAY, play.requestCode);
		ActivityPlay game = (ActivityPlay) follow(play, ActivityPlay.class);

		// The game's second handler finishes it with RESULT_PLAYEDSUCCESSFULLY, and handing that
		// result back ends the launcher too.
		game.mSecondHandler.sendEmptyMessage(ActivityPlay.MSG_PREPARETOFINISH);
		idleUntil(game::isFinishing);
		assertEquals(DGandroidActivity.RESULT_PLAYEDSUCCESSFULLY, shadowOf(game).getResultCode());
		giveBack(launcher, play, game);
		assertTrue(launcher.isFinishing());
	}
}
