package com.talvetro.notebook.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期显示格式
 */
public final class CalendarUtils {

	private static final String[] CHINESE_MONTHS = { "一月", "二月", "三月", "四月", "五月", "六月", "七月", "八月",
			"九月", "十月", "十一月", "十二月" };

	/**
	 * 完整日期和时间，如 2012-03-05 14:30
	 */
	public static String format(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time));
	}

	/**
	 * 只有日期，如 2012-03-05
	 */
	public static String formatShort(long time) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(time));
	}

	/**
	 * @param month 从 0 开始的月份（Date.getMonth()）
	 */
	public static String getChineseMonth(int month) {
		return CHINESE_MONTHS[month];
	}
}
