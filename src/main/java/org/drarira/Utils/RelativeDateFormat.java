/*
 * Turns a Date into a short relative-time phrase by measuring the milliseconds between it and now
 * and taking the first threshold bucket that fits. The private to* helpers convert the gap by
 * chained truncating division: milliseconds to seconds, minutes, hours, days, then months or
 * years.
 */
package org.drarira.Utils;

import java.util.Date;

/**
 * 日期描述类
 * 
 * 
 */
public class RelativeDateFormat {

	private static final String ONE_SECOND_AGO = "秒前";
	private static final String ONE_MINUTE_AGO = "分钟前";
	private static final String ONE_HOUR_AGO = "小时前";
	private static final String ONE_DAY_AGO = "天前";
	private static final String ONE_MONTH_AGO = "月前";
	private static final String ONE_YEAR_AGO = "年前";
	private static final String JUST_NOW = "刚刚";
	private static final long ONE_MINUTE = 60 * 1000L;
	private static final long ONE_HOUR = 60 * ONE_MINUTE;
	private static final long ONE_DAY = 24 * ONE_HOUR;
	private static final long ONE_WEEK = 7 * ONE_DAY;

	public static String format(Date date) {
		// A null date throws NullPointerException here. A date in the future gives a negative
		// delta, which falls into the first branch.
		long delta = new Date().getTime() - date.getTime();
		if (delta < 1L * ONE_MINUTE) {
			return "刚刚";
		}
		if (delta < 60L * ONE_MINUTE) {
			long minutes = toMinutes(delta);
			return (minutes <= 0L ? 1L : minutes) + "分钟前";
		}
		if (delta < 24L * ONE_HOUR) {
			long hours = toHours(delta);
			return (hours <= 0L ? 1L : hours) + "小时前";
		}
		// Anything from 24 to 48 hours of elapsed time maps to the yesterday word; this is
		// measured elapsed time, not calendar days.
		if (delta < 48L * ONE_HOUR) {
			return "昨天";
		}
		if (delta < 30L * ONE_DAY) {
			long days = toDays(delta);
			return (days <= 0L ? 1L : days) + "天前";
		}
		// Months are fixed 30-day blocks, so 335 days yields 11. From 336 days on, the year branch
		// runs, where 336 / 365 truncates to 0 and the clamp turns it into 1.
		if (delta < 336L * ONE_DAY) {
			long months = toMonths(delta);
			return (months <= 0L ? 1L : months) + "月前";
		}
		long years = toYears(delta);
		return (years <= 0L ? 1L : years) + "年前";
	}

	private static long toSeconds(long date) {
		return date / 1000L;
	}

	private static long toMinutes(long date) {
		return toSeconds(date) / 60L;
	}

	private static long toHours(long date) {
		return toMinutes(date) / 60L;
	}

	private static long toDays(long date) {
		return toHours(date) / 24L;
	}

	private static long toMonths(long date) {
		return toDays(date) / 30L;
	}

	private static long toYears(long date) {
		return toDays(date) / 365L;
	}
}
