/*
 * Tests push handling end to end under Robolectric. push builds the GCM receive broadcast from
 * name/value extras and sends it, then idles the main looper so the receiver runs. It then runs
 * the service that the receiver started by hand, and reads back the notification posted under
 * GcmIntentService.NOTIFICATION_ID. opens unwraps that notification's PendingIntent to the
 * activity intent a tap would start. The test logs in and uploads two pictures first, so that a
 * type 3 push can name a real picture id for the viewer to fetch.
 */
package com.zenredex.activities;

import static com.zenredex.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.zenredex.TestSupport;
import com.zenredex.util.User;

/** Push notifications: a push arrives as the broadcast GcmBroadcastReceiver is declared for. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	@Before
	public void server() throws Exception {
		// Runs before each test, ahead of the login and uploads the test sends to the server.
		TestSupport.awaitServer();
	}

	/** Delivers a push, runs the service the receiver starts, and returns the notification shown (or null). */
	static Notification push(String... extras) {
		Application app = RuntimeEnvironment.getApplication();
		// The category is the app's package name; a broadcast carrying a category only reaches
		// intent filters that declare it.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
		// Extras come in name/value pairs, and a trailing odd item is dropped because the loop
		// needs i + 1 in range: five items give two extras.
		for (int i = 0; i + 1 < extras.length; i += 2)
			push.putExtra(extras[i], extras[i + 1]);
		app.sendBroadcast(push);
		// Idling runs the receiver's onReceive on the main looper; only after that has the service
		// start been recorded.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		// Robolectric records started services but does not run them, so the recorded intent is
		// checked for GcmIntentService and then driven by hand.
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		// onHandleIntent is called directly on the test thread, so the notification exists by the
		// time the next line reads it.
		Robolectric.buildService(GcmIntentService.class, started).create().get().onHandleIntent(started);
		// Gives null when nothing has been posted under that id, which the no-type case depends
		// on.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(GcmIntentService.NOTIFICATION_ID);
	}

	static Intent opens(Notification n) {
		// The saved intent is the one the notification's PendingIntent wraps, that is, the screen
		// a tap would open.
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	/** Type 2 opens the profile, type 3 the picture (fetched with getimage), any other the main screen; no type, nothing. */
	@Test
	public void pushOpensProfilePictureOrMainScreen() throws Exception {
		User user = StandInCalls.logIn(RuntimeEnvironment.getApplication());
		// Two pictures with different descriptions, so the viewer's single entry proves which id
		// it fetched.
		String first = StandInCalls.upload(user, "pushed one"), second = StandInCalls.upload(user, "pushed two");

		Notification n = push("type", "2", "title", "New follower", "subtitle", "someone follows you");
		assertEquals("New follower", shadowOf(n).getContentTitle());
		assertEquals("someone follows you", shadowOf(n).getContentText());
		assertEquals(MyProfileActivity.class.getName(), opens(n).getComponent().getClassName());
		// Type 1 is neither 2 nor 3, so it falls through to the main screen.
		assertEquals(MainPageActivity.class.getName(), opens(push("type", "1", "title", "t")).getComponent().getClassName());
		((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// Every notification shares one id, so cancelAll above is needed; without it, the null
		// here would not show that a push with no type posts nothing.
		assertEquals(null, push("title", "no type"));

		// This first type 3 notification is replaced under the same id by the next push, so the
		// intent checked is the second one's.
		push("type", "3", "picture_id", first, "title", "t");
		Intent picture = opens(push("type", "3", "picture_id", second, "title", "t"));
		assertEquals(ShowImageBaseActivity.class.getName(), picture.getComponent().getClassName());
		assertEquals(second, picture.getStringExtra("picture_id"));
		ShowImageBaseActivity viewer = Robolectric.buildActivity(ShowImageBaseActivity.class, picture).setup().get();
		// The viewer loads the picture asynchronously, so the test polls until exactly one entry
		// is present.
		idleUntil(() -> viewer.imageList.size() == 1);
		assertEquals("pushed two", viewer.imageList.get(0).getDescription());
	}
}
