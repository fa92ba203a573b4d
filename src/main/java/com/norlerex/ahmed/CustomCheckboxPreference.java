/*
 * Extends the support-library checkbox preference only so that its title can wrap onto several
 * lines. The four constructors pass straight through to the superclass, and the binding override
 * adjusts the title view after the standard binding has run.
 */
package com.norlerex.ahmed;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/** CheckboxPreference that allows multi-line titles. */
public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        // The superclass binds first, so the title view already holds its text before its line
        // setting is changed here.
        super.onBindViewHolder(holder);
        // The title is found by the platform id android.R.id.title; if the layout has no such
        // view, the null check skips the change instead of failing.
        TextView titleView = (TextView) holder.findViewById(android.R.id.title);
        if (null != titleView) {
            // Lifting the single-line limit lets a long title wrap rather than being cut off.
            titleView.setSingleLine(false);
        }
    }
}
