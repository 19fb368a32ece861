/*
 * Stand-in for the Android support library's NotificationCompat, which no registry here serves in
 * this form: a Builder with the setters AudioCacheService calls, handed on to the platform's
 * Notification.Builder.
 */
package android.support.v4.app;

import android.app.Notification;
import android.content.Context;
import android.os.Build;

public class NotificationCompat {
	public static class Builder {
		private final Notification.Builder builder;

		public Builder(final Context context, final String channelId) {
			builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
					? new Notification.Builder(context, channelId) : new Notification.Builder(context);
		}

		public Builder setContentTitle(final CharSequence title) {
			builder.setContentTitle(title);
			return this;
		}

		public Builder setContentText(final CharSequence text) {
			builder.setContentText(text);
			return this;
		}

		public Builder setCategory(final String category) {
			builder.setCategory(category);
			return this;
		}

		public Builder setSmallIcon(final int icon) {
			builder.setSmallIcon(icon);
			return this;
		}

		public Builder setTicker(final CharSequence ticker) {
			builder.setTicker(ticker);
			return this;
		}

		public Builder setOnlyAlertOnce(final boolean onlyAlertOnce) {
			builder.setOnlyAlertOnce(onlyAlertOnce);
			return this;
		}

		public Builder setOngoing(final boolean ongoing) {
			builder.setOngoing(ongoing);
			return this;
		}

		public Builder setShowWhen(final boolean show) {
			builder.setShowWhen(show);
			return this;
		}

		public Builder setProgress(final int max, final int progress, final boolean indeterminate) {
			builder.setProgress(max, progress, indeterminate);
			return this;
		}

		public Notification build() {
			return builder.build();
		}
	}
}
