/*
 * Stand-in for the Android support library's LocalBroadcastManager, which no registry here serves.
 * Broadcasts stay inside the app: each one is delivered later, on the main thread, to every
 * registered receiver whose filter matches it.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LocalBroadcastManager {
	private static LocalBroadcastManager instance;
	private final Context appContext;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final Map<BroadcastReceiver, List<IntentFilter>> receivers = new LinkedHashMap<>();

	private LocalBroadcastManager(final Context appContext) {
		this.appContext = appContext;
	}

	public static synchronized LocalBroadcastManager getInstance(final Context context) {
		final Context appContext = context.getApplicationContext();
		// A call from another application context replaces the shared instance and drops every
		// receiver registered before. The support library keeps its first instance for good.
		if (instance == null || instance.appContext != appContext) {
			instance = new LocalBroadcastManager(appContext);
		}
		return instance;
	}

	public void registerReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
		synchronized (receivers) {
			List<IntentFilter> filters = receivers.get(receiver);
			if (filters == null) {
				filters = new ArrayList<>();
				receivers.put(receiver, filters);
			}
			filters.add(filter);
		}
	}

	public void unregisterReceiver(final BroadcastReceiver receiver) {
		synchronized (receivers) {
			receivers.remove(receiver);
		}
	}

	public boolean sendBroadcast(final Intent intent) {
		final String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
		final List<BroadcastReceiver> matching = new ArrayList<>();
		synchronized (receivers) {
			for (final Map.Entry<BroadcastReceiver, List<IntentFilter>> entry : receivers.entrySet()) {
				for (final IntentFilter filter : entry.getValue()) {
					if (filter.match(intent.getAction(), type, intent.getScheme(), intent.getData(),
							intent.getCategories(), "LocalBroadcastManager") >= 0) {
						matching.add(entry.getKey());
						break;
					}
				}
			}
		}
		for (final BroadcastReceiver receiver : matching) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					final boolean registered;
					synchronized (receivers) {
						registered = receivers.containsKey(receiver);
					}
					if (registered) receiver.onReceive(appContext, intent);
				}
			});
		}
		return !matching.isEmpty();
	}
}
