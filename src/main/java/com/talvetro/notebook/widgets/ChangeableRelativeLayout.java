package com.talvetro.notebook.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout whose background switches to a second drawable while it is pressed.
 */
public class ChangeableRelativeLayout extends RelativeLayout {

	public ChangeableRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBackgroundDrawable(Drawable normal, Drawable pressed) {
		StateListDrawable drawables = new StateListDrawable();
		// The pressed state comes first: the empty set matches every state.
		drawables.addState(new int[] { android.R.attr.state_pressed }, pressed);
		drawables.addState(new int[] {}, normal);
		setBackgroundDrawable(drawables);
	}
}
