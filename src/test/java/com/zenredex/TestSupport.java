package com.zenredex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Callable;

import android.os.Looper;

/** What the app's tests share: the stand-in server, and waiting for the app's background work. */
public class TestSupport {

	/** Waits until the stand-in server (started by the build) answers. */
	public static void awaitServer() throws Exception {
		String ip = System.getProperty("stub.ip", "127.0.0.1");
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			try (Socket s = new Socket()) {
				s.connect(new InetSocketAddress(ip, 80), 1000);
				return;
			} catch (Exception e) {
				if (System.currentTimeMillis() > end)
					throw e;
				Thread.sleep(200);
			}
		}
	}

	/** Runs the main looper until the condition holds (background work posts its results there). */
	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			assertTrue("condition not met in time", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** A name no earlier test used, as the server keeps its data for the whole run. */
	public static String unique(String prefix) {
		return prefix + Long.toString(System.nanoTime() % 100000000L, 36);
	}
}
