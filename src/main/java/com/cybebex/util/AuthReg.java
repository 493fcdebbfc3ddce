/*
 * Reports whether the current moment lies after a fixed trial end instant, both taken in the
 * default time zone.
 */
package com.cybebex.util;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * 试用期检查：试用截止日期固定，今天过了截止日期即为过期。
 */
public class AuthReg {

	private static final Calendar TRIAL_END = new GregorianCalendar(2012, Calendar.DECEMBER, 31, 23, 59, 59);

	public boolean isPastDate() {
		return Calendar.getInstance().after(TRIAL_END);
	}
}
