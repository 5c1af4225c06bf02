/*
 * Drives MyRenderer as the GL thread would, calling onSurfaceCreated, onSurfaceChanged and
 * onDrawFrame directly with the no-op GL, and checks what each makes the engine do. StartURL is
 * tested against a local HttpServer whose answer can be held back with a latch. Its number arrives
 * in ActivityPlay's static ValTrigger with bBackFromStartURL set, and the next frame passes it on
 * to the engine.
 */
package com.calderen.izzielite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** The engine's start, frames and texture reloads, and StartURL's answer. */
public class RendererTest extends ShellTest {

	@Test
	public void theEngineStartsLoopsAndReloads() throws Exception {
		ActivityPlay play = play();
		// Only the part of the account name before the @ reaches AndroidInit.
		shadowOf(AccountManager.get(play)).addAccount(new Account("jane.doe@example.com", "com.google"));
		MyRenderer renderer = renderer(play);
		renderer.onSurfaceCreated(GL, null);
		renderer.onSurfaceChanged(GL, 640, 480);
		// The first size change starts the engine with the width, the height, the two letters of
		// the country, U and S here, and the account name.
		assertTrue(engine(), engine().endsWith("AndroidInit(640, 480, U, S, jane.doe)\n"));

		Thread.sleep(40); // a frame's time; the host's SystemClock.sleep, which paces frames, does not wait
		renderer.onDrawFrame(GL);
		Matcher loop = Pattern.compile("AndroidLoop\\((\\d+)\\)\n$").matcher(engine());
		assertTrue(engine(), loop.find());
		// The argument is the milliseconds that passed; the check allows 33 or more, not exactly
		// the 40 slept.
		assertTrue(Long.parseLong(loop.group(1)) >= 33);

		// A later size change reloads the textures instead of starting the engine again, and it
		// updates the static width.
		renderer.onSurfaceChanged(GL, 480, 640);
		assertTrue(engine(), engine().endsWith("AndroidReLoadAllTextures()\n"));
		assertEquals(1, engine().split("AndroidInit").length - 1);
		assertEquals(480, MyRenderer.width);
	}

	@Test
	@Config(qualifiers = "fr")
	public void aLocaleWithNoCountryStartsTheEngine() throws Exception {
		renderer(play()).onSurfaceChanged(GL, 640, 480);
		// With no country, each letter becomes a space; with no account, the name is null.
		assertTrue(engine(), engine().endsWith("AndroidInit(640, 480,  ,  , null)\n"));
	}

	static HttpServer serve(String body) throws IOException {
		// A latch already at zero lets the answer go at once.
		return serve(body, new CountDownLatch(0));
	}

	/** A server that gives its answer once answer is counted down, or after two seconds. */
	static HttpServer serve(String body, CountDownLatch answer) throws IOException {
		// Port 0 lets the system pick a free port, which url reads back.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// The answer waits here for up to two seconds. The length sent is the body's character
			// count, which matches its bytes only for ASCII bodies.
			await(answer, 2);
			exchange.sendResponseHeaders(200, body.length());
			exchange.getResponseBody().write(body.getBytes());
			exchange.close();
		});
		server.start();
		return server;
	}

	static String url(HttpServer server) {
		// The server's context is /, so it also serves the /trigger path.
		return "http://localhost:" + server.getAddress().getPort() + "/trigger";
	}

	static int startUrl(MyRenderer renderer, String url) throws InterruptedException {
		// Clearing the flag first means the wait below sees this call's answer and not an earlier
		// one; if five seconds pass, ValTrigger is returned as it stands.
		ActivityPlay.bBackFromStartURL = false;
		renderer.StartURL(url);
		idleUntil(() -> ActivityPlay.bBackFromStartURL);
		return ActivityPlay.ValTrigger;
	}

	@Test
	public void startUrlHandsTheAnswerToTheEngineOnTheNextFrame() throws Exception {
		MyRenderer renderer = renderer(play());
		renderer.onSurfaceChanged(GL, 320, 240);
		HttpServer server = serve("42\n");
		try {
			// The trailing newline does not stop 42\n from parsing as 42.
			assertEquals(42, startUrl(renderer, url(server)));
		} finally {
			server.stop(0);
		}
		renderer.onDrawFrame(GL);
		// The answer reaches the engine before the frame's loop call, and the flag is then
		// cleared.
		assertTrue(engine(), engine().contains("BackFromStartURL(42)\nAndroidLoop("));
		assertFalse(ActivityPlay.bBackFromStartURL);
	}

	@Test
	public void startUrlLeavesTheGameRunningWhileItWaits() throws Exception {
		MyRenderer renderer = renderer(play());
		CountDownLatch answer = new CountDownLatch(1);
		HttpServer server = serve("7", answer);
		try {
			ActivityPlay.bBackFromStartURL = false;
			renderer.StartURL(url(server));
			// Running the looper returns while the server still holds its answer, so the request
			// does not block the main thread, and no answer has arrived yet.
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(ActivityPlay.bBackFromStartURL);
			answer.countDown();
			idleUntil(() -> ActivityPlay.bBackFromStartURL);
			assertEquals(7, ActivityPlay.ValTrigger);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void startUrlGivesMinus404WhenItFails() throws Exception {
		MyRenderer renderer = renderer(play());
		HttpServer server = serve("forty-two");
		String url = url(server);
		try {
			// A body that is not a number gives -404, and so does a server that is no longer
			// listening.
			assertEquals(-404, startUrl(renderer, url));
		} finally {
			server.stop(0);
		}
		assertEquals(-404, startUrl(renderer, url));
	}
}
