/*
 * Base for the app's Robolectric tests. It starts activities through Robolectric as Android would,
 * drives MyRenderer with a GL that does nothing, and reads the engine's calls back from the file
 * named by DG_LOG. freshStart clears that file and the static music player before each test.
 * idleUntil and await give background work a bounded amount of time.
 */
package com.calderen.izzielite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app's activities as Android does and reads what reached the engine's stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class ShellTest {

	/**
	 * The DG_LOG environment variable must be set: without it, new File(null) throws
	 * NullPointerException when the class loads.
	 */
	static final File ENGINE_LOG = new File(System.getenv("DG_LOG"));

	/** The GL context the GL thread hands to MyRenderer; its calls do nothing here. */
	static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
			new Class<?>[] { GL10.class }, (proxy, method, args) -> null);

	/** Each test starts as a fresh process of the app would: no engine calls and no music player. */
	@Before
	public void freshStart() {
		// With the log deleted, engine() returns an empty string until the first call.
		ENGINE_LOG.delete();
		// mp is static, so a player left by an earlier test would otherwise still be seen.
		ActivityPlay.mp = null;
	}

	/** The engine's calls since the test began, one a line. */
	static String engine() {
		try {
			return ENGINE_LOG.exists() ? Files.readString(ENGINE_LOG.toPath()) : "";
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The app's files folder, where DATAS is unpacked. */
	static File files() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.calderen.izzielite/izzielite/files");
	}

	static <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup takes the activity through create, start and resume before returning it.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The play screen on a data folder that holds DATAS. */
	static ActivityPlay play() {
		new File(files(), "DATAS").mkdirs();
		return start(ActivityPlay.class, null);
	}

	/** The renderer that the play screen's GL view drives. */
	static MyRenderer renderer(ActivityPlay play) throws ReflectiveOperationException {
		// myRenderer is private, so it is read by reflection; renaming it makes this throw
		// NoSuchFieldException.
		Field field = ActivityPlay.class.getDeclaredField("myRenderer");
		field.setAccessible(true);
		return (MyRenderer) field.get(play);
	}

	/** Waits until latch is counted down, for the given seconds at most. */
	static void await(CountDownLatch latch, int seconds) {
		try {
			latch.await(seconds, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// The interrupt flag is restored and no failure is raised, so a timeout or an
			// interrupt simply ends the wait.
			Thread.currentThread().interrupt();
		}
	}

	/** Runs the main thread's messages until done holds, for five seconds at most. */
	static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// 250 rounds of 20 ms make the five seconds. The sleep gives background threads time to
		// run, and on a timeout the method returns quietly, leaving the caller's assertions to
		// report the failure.
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
