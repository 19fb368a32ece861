/*
 * Checks under Robolectric how ColumnGridLayoutManager sets its span count on a wide screen and on
 * a default one. It also checks that CustomCheckboxPreference binds its title and checked state
 * into a row, and that an audio-becoming-noisy broadcast reaches AudioIntentReceiver without
 * starting any service or activity.
 */
package com.ralnetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ComponentsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** The span count once a 1440 pixel wide view is attached, then laid out, then attached again. */
	private static int[] spanCounts() {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final RecyclerView view = new RecyclerView(activity);
		final ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
		view.setLayoutManager(manager);
		final FrameLayout frame = new FrameLayout(activity);
		// The view is 1440 pixels wide, wider than the 1080-pixel screen the wide test gets at
		// mdpi.
		frame.addView(view, new FrameLayout.LayoutParams(1440, 100));
		activity.setContentView(frame);
		// Read before any layout pass; both tests expect the 3 given to the constructor.
		final int beforeLayout = manager.getSpanCount();
		shadowOf(Looper.getMainLooper()).idle();
		final int afterLayout = manager.getSpanCount();
		// Detaching and attaching again checks that a second attach leaves the count as the first
		// layout set it.
		frame.removeView(view);
		frame.addView(view, new FrameLayout.LayoutParams(1440, 100));
		shadowOf(Looper.getMainLooper()).idle();
		return new int[] {beforeLayout, afterLayout, manager.getSpanCount()};
	}

	@Test
	@Config(qualifiers = "sw800dp-w1080dp-h800dp-mdpi")
	public void onAWideScreenTheColumnsComeClosestToTheScreensShare() {
		final int[] counts = spanCounts();
		assertEquals(3, counts[0]);
		// 4 is 1440 pixels divided by a third of the 1080-pixel screen width, that is, by 360
		// pixels per column.
		assertEquals(4, counts[1]);
		assertEquals(4, counts[2]);
	}

	@Test
	public void onASmallScreenTheGivenCountStays() {
		final int[] counts = spanCounts();
		// Without the wide qualifiers, the constructor's 3 holds at every step.
		assertEquals(3, counts[0]);
		assertEquals(3, counts[1]);
		assertEquals(3, counts[2]);
	}

	@Test
	public void theCheckboxPreferenceBindsItsStateAndLetsTheTitleWrap() {
		final CustomCheckboxPreference preference = new CustomCheckboxPreference(app);
		preference.setTitle("A title long enough to wrap");
		preference.setChecked(true);
		final LinearLayout row = new LinearLayout(app);
		final TextView title = new TextView(app);
		title.setId(android.R.id.title);
		// Starting as single-line shows that binding turns wrapping on.
		title.setSingleLine(true);
		row.addView(title);
		final CheckBox checkbox = new CheckBox(app);
		checkbox.setId(android.R.id.checkbox);
		row.addView(checkbox);
		preference.onBindViewHolder(new PreferenceViewHolder(row));
		assertEquals("A title long enough to wrap", title.getText().toString());
		assertTrue(checkbox.isChecked());
		assertFalse(title.isSingleLine());
		// Binding again without a title view checks that the checkbox is still bound.
		row.removeView(title);
		preference.setChecked(false);
		preference.onBindViewHolder(new PreferenceViewHolder(row));
		assertFalse(checkbox.isChecked());
	}

	@Test
	public void aBecomingNoisyBroadcastReachesTheReceiverAndChangesNothing() {
		final Intent noisy = new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		boolean registered = false;
		// Looks for the receiver among those the application has for this intent, before the
		// intent is sent.
		for (final BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(noisy)) {
			registered |= receiver instanceof AudioIntentReceiver;
		}
		assertTrue(registered);
		app.sendBroadcast(noisy);
		shadowOf(Looper.getMainLooper()).idle();
		// Both queues being empty after the main looper idles shows the receiver started no
		// service or activity.
		assertNull(shadowOf(app).getNextStartedService());
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
