/*
 * Stand-in for the DateSlider library's dialog (an outside Android widget library that no
 * registry serves). A plain dialog: the subclass puts its pickers into the main layout; OK hands
 * the picked Calendar to the listener, Delete hands it null (no date), Cancel only closes.
 */
package com.googlecode.android.widgets.DateSlider;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.talvetro.notebook.R;

import java.util.Calendar;

public abstract class DateSlider extends Dialog {

	public interface OnDateSetListener {
		void onDateSet(DateSlider view, Calendar selectedDate);
	}

	private final OnDateSetListener onDateSetListener;
	protected final Calendar mTime;

	public DateSlider(Context context, OnDateSetListener listener, Calendar initialTime) {
		super(context);
		onDateSetListener = listener;
		mTime = (Calendar) initialTime.clone();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.dateSliderTitle);
		setContentView(R.layout.dateslider);
		addPickers((LinearLayout) findViewById(R.id.dateSliderMainLayout));
		findViewById(R.id.dateSliderOkButton).setOnClickListener(v -> done(getTime()));
		findViewById(R.id.dateSliderDeleteButton).setOnClickListener(v -> done(null));
		findViewById(R.id.dateSliderCancelButton).setOnClickListener(v -> dismiss());
	}

	private void done(Calendar selected) {
		if (onDateSetListener != null)
			onDateSetListener.onDateSet(this, selected);
		dismiss();
	}

	protected abstract void addPickers(LinearLayout mainLayout);

	protected abstract Calendar getTime();
}
