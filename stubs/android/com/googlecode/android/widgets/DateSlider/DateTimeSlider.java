/*
 * Stand-in for the DateSlider library's date-and-time dialog (an outside Android widget library
 * that no registry serves): a date picker and a 24-hour time picker in the DateSlider dialog.
 */
package com.googlecode.android.widgets.DateSlider;

import android.content.Context;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.Calendar;

public class DateTimeSlider extends DateSlider {

	/** Minute step of the slider; callers round picked times down to it. */
	public static final int MINUTEINTERVAL = 15;

	private DatePicker datePicker;
	private TimePicker timePicker;

	public DateTimeSlider(Context context, OnDateSetListener listener, Calendar initialTime) {
		super(context, listener, initialTime);
	}

	@Override
	protected void addPickers(LinearLayout mainLayout) {
		datePicker = new DatePicker(getContext());
		datePicker.updateDate(mTime.get(Calendar.YEAR), mTime.get(Calendar.MONTH),
				mTime.get(Calendar.DAY_OF_MONTH));
		timePicker = new TimePicker(getContext());
		timePicker.setIs24HourView(true);
		timePicker.setHour(mTime.get(Calendar.HOUR_OF_DAY));
		timePicker.setMinute(mTime.get(Calendar.MINUTE));
		mainLayout.addView(datePicker);
		mainLayout.addView(timePicker);
	}

	@Override
	protected Calendar getTime() {
		Calendar c = (Calendar) mTime.clone();
		c.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
				timePicker.getHour(), timePicker.getMinute(), 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}
}
