/*
 * A checkbox preference whose title can wrap onto several lines: after the standard binding, it
 * turns off single-line mode on the title view. The constructors only forward to the matching
 * superclass constructors.
 */
package com.pelrilia.evietamalamp3offlinelengkap;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        // The superclass binds title, summary and checkbox first, and the line setting is changed
        // only afterwards.
        super.onBindViewHolder(holder);
        TextView titleView = (TextView) holder.findViewById(android.R.id.title);
        // A layout without a view carrying the standard title id leaves the title as it was.
        if (titleView != null) {
            titleView.setSingleLine(false);
        }
    }
}
