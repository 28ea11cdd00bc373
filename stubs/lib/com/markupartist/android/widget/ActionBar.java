/* Stand-in for the markupartist ActionBar library: a horizontal bar built in code with a home
 * action, a title and one button per added action; a tap on a button calls the action's
 * performAction(View). */
package com.markupartist.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Unlike the library's ActionBar, this stub has no way to remove actions, clear the home action or
 * show a progress bar.
 */
public class ActionBar extends LinearLayout {

	public interface Action {
		int getDrawable();

		void performAction(View view);
	}

	private final ImageButton homeButton;
	private final TextView titleView;
	private final LinearLayout actionsView;

	public ActionBar(Context context) {
		this(context, null);
	}

	public ActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setBackgroundColor(0xff333333);
		setMinimumHeight(dp(45));

		homeButton = newButton();
		homeButton.setVisibility(GONE);
		addView(homeButton);

		titleView = new TextView(context);
		titleView.setTextColor(Color.WHITE);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		titleView.setSingleLine(true);
		titleView.setPadding(dp(8), 0, dp(8), 0);
		addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

		actionsView = new LinearLayout(context);
		actionsView.setOrientation(HORIZONTAL);
		addView(actionsView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

		// A layout may give the title as a "title" attribute (literal text or a string resource).
		if (attrs != null) {
			for (int i = 0; i < attrs.getAttributeCount(); i++) {
				if ("title".equals(attrs.getAttributeName(i))) {
					int res = attrs.getAttributeResourceValue(i, 0);
					if (res != 0) {
						setTitle(res);
					} else {
						setTitle(attrs.getAttributeValue(i));
					}
				}
			}
		}
	}

	public void setHomeAction(Action action) {
		bind(homeButton, action);
		homeButton.setVisibility(VISIBLE);
	}

	public void addAction(Action action) {
		ImageButton button = newButton();
		bind(button, action);
		actionsView.addView(button);
	}

	public void setTitle(CharSequence title) {
		titleView.setText(title);
	}

	public void setTitle(int resid) {
		titleView.setText(resid);
	}

	private ImageButton newButton() {
		ImageButton button = new ImageButton(getContext());
		button.setBackgroundColor(Color.TRANSPARENT);
		button.setPadding(dp(8), dp(4), dp(8), dp(4));
		button.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		return button;
	}

	private void bind(ImageButton button, final Action action) {
		button.setImageResource(action.getDrawable());
		button.setTag(action);
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				action.performAction(view);
			}
		});
	}

	private int dp(int dp) {
		return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
	}
}
