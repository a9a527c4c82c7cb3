/*
 * Finds the app's launcher activity through the package manager and builds it with Robolectric,
 * using the same launcher intent. It then lets three seconds of main-looper time pass and prints
 * the application class, the activity class and the texts the window shows. Last, it draws the
 * decor view into a bitmap and writes it out as a PNG.
 */
package com.dalnomex.android;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): launches the app as the host does, against the backend
 * stand-in, then prints what the first screen shows and saves it as target/start-screen.png.
 * Surefire runs it only when asked for by name.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		// Setting the package limits resolution to this app, so resolveActivity returns this app's
		// launcher entry and not one from another installed package.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
		// The resolved package and class name make the intent explicit, so the activity receives
		// the same intent the launcher would send.
		main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
		// asSubclass fails right away if the resolved class is not an Activity, rather than later
		// inside buildActivity.
		Class<? extends android.app.Activity> screen =
				Class.forName(launcher.activityInfo.name).asSubclass(android.app.Activity.class);

		// setup() runs the activity through create, start, resume and visible, so its views are
		// laid out before they are read.
		android.app.Activity activity = Robolectric.buildActivity(screen, main).setup().get();
		// The main looper is paused in Robolectric, so idleFor advances its clock by three seconds
		// and runs the work posted or delayed within that time, such as first loads.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

		View decor = activity.getWindow().getDecorView();
		System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
		System.out.println("Screen: " + activity.getClass().getName());
		System.out.println("Shows: " + shownTexts(decor));

		// The bitmap takes the decor view's laid-out size. The quality argument of 100 has no
		// effect for PNG, which is lossless.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The path is relative to the working directory, so it resolves against the directory the
		// test runs from.
		try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved target/start-screen.png");
	}
}
