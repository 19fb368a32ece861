/*
 * Stand-in for the Android support library's PreferenceViewHolder, which no registry here serves:
 * holds a preference's view and finds its child views.
 */
package android.support.v7.preference;

import android.view.View;

public class PreferenceViewHolder {
	private final View itemView;

	public PreferenceViewHolder(final View itemView) {
		this.itemView = itemView;
	}

	public View findViewById(final int id) {
		return itemView.findViewById(id);
	}
}
