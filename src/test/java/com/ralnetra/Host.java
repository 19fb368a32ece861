package com.ralnetra;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/** What the tests share: the host's service runs, heard local broadcasts, waiting, static calls. */
final class Host {
	/**
	 * Tests call this after startService, and before reading what was heard, so the intent gets
	 * handled.
	 */
	static void run() throws Exception {
		Launcher.runServices(RuntimeEnvironment.getApplication());
	}

	/** Local broadcasts of the given actions, in the order they arrive. */
	static List<Intent> listen(final String... actions) {
		final IntentFilter filter = new IntentFilter();
		for (final String action : actions) filter.addAction(action);
		// An intent that carries categories matches only a filter that holds every one of them.
		// This lets broadcasts tagged with the default category through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		final List<Intent> heard = new ArrayList<>();
		// Never unregistered: this receiver keeps filling the list for as long as the shared
		// manager lives.
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				heard.add(intent);
			}
		}, filter);
		return heard;
	}

	/** The last word of each heard action, such as DOWNLOADED. */
	static List<String> names(final List<Intent> heard) {
		final List<String> names = new ArrayList<>();
		// For example, "x.broadcast.PLAYLIST_SAVED" gives PLAYLIST_SAVED. An action without a dot
		// stays whole.
		for (final Intent intent : heard) names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		return names;
	}

	/** Idles the main looper until the condition holds, while other threads work. */
	static void waitFor(final Callable<Boolean> condition) throws Exception {
		// At most 500 rounds of a 10 ms sleep plus a looper idle, about five seconds. The final
		// assert fails the test on timeout.
		for (int i = 0; i < 500 && !condition.call(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.call());
	}

	static Object call(final Class<?> type, final String name, final Object... args) throws Exception {
		// Takes the first declared method of that name, whatever its parameters, and calls it as
		// static. A lone null must be cast to Object.
		for (final Method method : type.getDeclaredMethods()) {
			if (method.getName().equals(name)) {
				method.setAccessible(true);
				return method.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}
}
