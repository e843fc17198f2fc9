/*
 * A checkbox preference whose title may wrap onto several lines rather than being kept to one; its
 * constructors pass through to CheckBoxPreference.
 */
package com.welradex.eminem_song3.eminem;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context, AttributeSet attrs,
                                    int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

	@Override
	public final void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
		
		// Runs after the base binding has set up the row, and the lookup may find no title view in
		// some layouts, hence the null check.
		TextView title = (TextView)holder.findViewById(android.R.id.title);
		
		if (title != null) {
			// Turning single-line mode off lets long titles wrap instead of being cut.
			title.setSingleLine(false);
		}
	}

}
