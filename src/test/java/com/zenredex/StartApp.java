package com.zenredex;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenredex.util.User;

/**
 * Starts the app under Robolectric as a phone would, and shows where it goes: the launcher the
 * manifest names is created and resumed, the main looper runs, and each activity the app starts is
 * followed; the terms of service a first start asks for are agreed to. Each screen reached is printed (its class, title and the texts it shows) and saved as
 * a PNG in BUILD_DIR/start-app/. The stand-in server is given two pictures first, by a sign-up and
 * two uploads through the app's own requests, and the app then starts as a fresh install.
 *
 * Run (the build starts the stand-in server): mvn test -Dtest=StartApp
 * Its name matches none of surefire's test patterns, so the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		TestSupport.awaitServer();
		Application app = RuntimeEnvironment.getApplication();
		User user = SeedPictures.signUp(app);
		SeedPictures.upload(app, user, "1", "Seeded meme picture", 0xFFCC3333);
		SeedPictures.upload(app, user, "3", "Seeded graph picture", 0xFF33AA33);
		app.getSharedPreferences("LOLPicsReborn", Context.MODE_PRIVATE).edit().clear().commit();

		File out = new File(System.getProperty("build.dir", "target"), "start-app");
		out.mkdirs();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		for (int screen = 1; intent != null && screen <= 10; screen++) {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			Activity activity = Robolectric.buildActivity(type, intent).setup().get();
			intent = run(activity);
			show(activity, screen, out);
			// A first start asks for the terms of service: agree, as a new user would.
			AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
			if (intent == null && terms != null && terms.isShowing()) {
				System.out.println("  tap " + terms.getButton(AlertDialog.BUTTON_POSITIVE).getText());
				terms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				intent = run(activity);
			}
		}
	}

	/** Runs the main looper (and its clock) until the activity starts another, or for 6 s. */
	static Intent run(Activity activity) throws Exception {
		long end = System.currentTimeMillis() + 6000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null)
				return next;
			Thread.sleep(50);
		}
		return null;
	}

	static void show(Activity activity, int screen, File out) throws Exception {
		String name = activity.getClass().getSimpleName();
		System.out.println("SCREEN " + screen + ": " + name + " \"" + activity.getTitle() + "\"");
		printTexts(activity.getWindow().getDecorView(), "    ");
		save(activity.getWindow().getDecorView(), new File(out, screen + "-" + name + ".png"));
		Dialog dialog = ShadowAlertDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("  DIALOG on " + name + ":");
			printTexts(dialog.getWindow().getDecorView(), "    ");
			save(dialog.getWindow().getDecorView(), new File(out, screen + "-" + name + "-dialog.png"));
		}
	}

	static void printTexts(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(indent + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i), indent);
	}

	static void save(View root, File file) throws Exception {
		if (root.getWidth() == 0 || root.getHeight() == 0) {
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 480, 800);
		}
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream stream = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("  saved " + file);
	}
}
