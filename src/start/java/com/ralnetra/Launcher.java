package com.ralnetra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app with Robolectric as its host, as a launcher would: each MAIN/LAUNCHER activity of
 * the manifest is started, the service intents it sends are run through their services, and what
 * each screen shows is printed. It asserts nothing and is not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	public void start() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		// setPackage keeps other installed packages' activities out of the query.
		final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		for (final ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
			final Activity activity = Robolectric.buildActivity(
					Class.forName(info.activityInfo.name).asSubclass(Activity.class)).setup().get();
			// Services run after each activity's setup so its list shows what they produced.
			runServices(app);
			System.out.println("== " + activity.getTitle());
			// Every launcher activity needs a track_list ListView, or the cast or the loop fails.
			final ListView rows = (ListView) activity.findViewById(R.id.track_list);
			for (int i = 0; i < rows.getCount(); i++) {
				System.out.println("   " + rows.getItemAtPosition(i));
			}
		}
	}

	/**
	 * Does the host's part for the service intents the app sends: runs each through its service and
	 * idles the loopers until no intent is left.
	 */
	static void runServices(final Application app) throws ClassNotFoundException {
		idle();
		Intent intent;
		// A service may start further services; the loop runs until none are queued.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent)
					.create().startCommand(0, 1);
			idle();
		}
	}

	static void idle() {
		for (final Looper looper : ShadowLooper.getAllLoopers()) {
			// Worker loopers run before the main looper, so what they post to it is handled in the
			// same pass.
			if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
