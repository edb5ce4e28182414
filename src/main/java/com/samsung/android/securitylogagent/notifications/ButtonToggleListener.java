/*
 * Flips the agreement flag on an EulaActivity on each click and enables or disables the given
 * button to match. The text colour depends on the device: fixed hex colours for black-themed
 * phones and for black-themed tablets, colour resources in every other case.
 */
package com.samsung.android.securitylogagent.notifications;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;

import com.samsung.android.securitylogagent.R;

class ButtonToggleListener implements View.OnClickListener {
	
	/**
	 * The flag lives on the activity, so the activity and this listener always read the same
	 * state.
	 */
	final EulaActivity activity;
	final Button button;
	
	ButtonToggleListener(EulaActivity activity, Button button) {
		this.activity = activity;
		this.button = button;
	}
	
	@Override
	public void onClick(View v) {
		// Two clicks bring the flag back to where it started; the button state below always
		// follows the new value.
		activity.agreeChecked = !activity.agreeChecked;

        // Black-themed phone (not a tablet) gets its own pair of enabled and disabled colours.
        if (!activity.logSettings.isTablet() && activity.logSettings.isBlackThemed()) {
            if (activity.agreeChecked) {
                button.setEnabled(true);
                button.setTextColor(Color.parseColor("#FFFFFF"));
            } else {
                button.setEnabled(false);
                button.setTextColor(Color.parseColor("#888888"));
            }
        } else if (activity.logSettings.isTablet() && activity.logSettings.isBlackThemed()) {
            if (activity.agreeChecked) {
                button.setEnabled(true);
                button.setTextColor(Color.parseColor("#f5f5f5"));
            } else {
                button.setEnabled(false);
                button.setTextColor(Color.parseColor("#6b6b6b"));
            }
        } else {
            if (activity.agreeChecked) {
                button.setEnabled(true);
                button.setTextColor(activity.getResources().getColor(R.color.bottom_bar_text_color));

            } else {
                button.setEnabled(false);
                button.setTextColor(activity.getResources().getColor(R.color.bottom_bar_disabled_text_color));
            }

        }
	}

}
