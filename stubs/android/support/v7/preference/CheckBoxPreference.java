/*
 * Stand-in for the Android support library's CheckBoxPreference, which no registry here serves.
 * The platform's preference keeps the title, summary and checked state; onBindViewHolder puts them
 * into the holder's title, summary and checkbox views.
 */
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.TextView;

public class CheckBoxPreference extends android.preference.CheckBoxPreference {
	public CheckBoxPreference(final Context context) {
		super(context);
	}

	public CheckBoxPreference(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public CheckBoxPreference(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public CheckBoxPreference(final Context context, final AttributeSet attrs, final int defStyleAttr,
			final int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public void onBindViewHolder(final PreferenceViewHolder holder) {
		final TextView title = (TextView) holder.findViewById(android.R.id.title);
		if (title != null) title.setText(getTitle());
		final TextView summary = (TextView) holder.findViewById(android.R.id.summary);
		// An empty summary keeps its view shown here. The support library hides it.
		if (summary != null) summary.setText(getSummary());
		final Checkable checkbox = (Checkable) holder.findViewById(android.R.id.checkbox);
		if (checkbox != null) checkbox.setChecked(isChecked());
	}
}
