/*
 * Converts between epoch milliseconds, calendar fields and date strings in the default time zone,
 * and builds a short display text for a time. The field getters and formatDate write the time into
 * one shared static calendar before reading it, so each call overwrites that state. The parsing
 * and millisecond helpers create their own calendars. formatDisplayDate reduces both the given
 * time and now to local midnight through "yyyy-MM-dd" strings to decide whether the time falls
 * today.
 */
package com.ralneza.android.memo.util;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * 时间日期工具类
 */
public class DateUtil {
    /**
     * 共享的日历对象，用于快速转换
     */
    private static GregorianCalendar calendar = new GregorianCalendar();

    /**
     * 获取当前时间的毫秒值
     */
    public static long currentTimeMillis() {
        // A new calendar starts at the current instant, so this equals System.currentTimeMillis().
        final GregorianCalendar calendar = new GregorianCalendar();
        return calendar.getTimeInMillis();
    }

    /**
     * 获取指定时间的毫秒值
     * 
     * @param year
     * @param month
     * @param day
     */
    public static long toMillis(final int year, final int month, final int day) {
        // Month is zero-based (0 is January) and the time of day is local midnight.
        final GregorianCalendar calendar = new GregorianCalendar(year, month, day);
        return calendar.getTimeInMillis();
    }

    public static long parseDateToMillis(final String dateStr) {
        // Expects "yyyy-MM-dd". Fewer than three parts throw ArrayIndexOutOfBoundsException, and
        // non-digits throw NumberFormatException.
        final String[] dateSplit = dateStr.split("-");
        return parseDateStringsToMillis(dateSplit[0], dateSplit[1], dateSplit[2]);
    }

    public static long parseDateStringsToMillis(final String yearStr, final String monthStr, final String dayStr) {

        final int year = Integer.parseInt(yearStr);
        // Turns the string's one-based month into the calendar's zero-based month, so "03" becomes
        // 2.
        final int month = Integer.parseInt(monthStr) - 1;
        final int day = Integer.parseInt(dayStr);
        return toMillis(year, month, day);
    }

    /**
     * 把时,分转换成字符串
     */
    private static String formatTime(final int hour, final int minute) {
        String hh = String.valueOf(hour);
        String mm = String.valueOf(minute);

        // Pads single digits, so hour 8 and minute 5 give "08:05".
        if (hh.length() == 1) {
            hh = "0" + hh;
        }
        if (mm.length() == 1) {
            mm = "0" + mm;
        }
        return hh + ":" + mm;
    }

    /**
     * 格式化日期格式
     * 
     * @param time 毫秒值
     * @return yyyy-MM-dd
     */
    public static String formatDate(final long time) {
        calendar.setTimeInMillis(time);
        // A new formatter is built on each call; the shared calendar only supplies the Date.
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return format.format(calendar.getTime());
    }

    /**
     * 相对当前时间显示不同的格式
     * 
     * @param context
     * @param time
     * @return 今天显示08:00
     */
    public static String formatDisplayDate(final Context context, final long time) {
        final String dateFormat = formatDate(time);
        final StringBuilder displayDate = new StringBuilder();
        // 当天零点的毫秒值
        final long date = DateUtil.parseDateToMillis(dateFormat);
        // Both values are local midnights, so equality means the same calendar day whatever the
        // clock time.
        final long currentDate = DateUtil.parseDateToMillis(DateUtil.getCurrentDate());
        if (date == currentDate) {
            // 今天内的，只显示时分
            displayDate.append(" ").append(formatTime(getHourOfDay(time), getMinute(time)));
        } else {
            // 不是今天的，显示完整日期
            final String year = String.valueOf(getYear(time));
            // The month is padded to two digits but the day is not, so month index 2 and day 5
            // give " <year>/03/5". Both branches start with a space.
            String month = String.valueOf(getMonth(time) + 1);
            if (month.length() == 1) {
                month = "0" + month;
            }
            final String day = String.valueOf(getDayOfMonth(time));
            displayDate
                    .append(" ")
                    .append(year).append("/").append(month).append("/")
                    .append(day);
        }
        return displayDate.toString();
    }

    /**
     * 获取时间对象的年
     */
    public static int getYear(final long time) {
        calendar.setTimeInMillis(time);
        return calendar.get(Calendar.YEAR);
    }

    /**
     * 获取当前时间按yyyy-MM-dd格式显示
     */
    public static String getCurrentDate() {
        return formatDate(DateUtil.currentTimeMillis());
    }

    /**
     * 获取时间对象的月
     */
    public static int getMonth(final long time) {
        calendar.setTimeInMillis(time);
        return calendar.get(Calendar.MONTH);
    }

    /**
     * 获取当前时间按年月日时分秒格式显示
     */
    public static String getCurrentDateTime() {
        calendar.setTimeInMillis(DateUtil.currentTimeMillis());
        // Gives fourteen digits, year through seconds, with no separators.
        final SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        return format.format(calendar.getTime());
    }

    /**
     * 获取时间是当月中的第几天
     */
    public static int getDayOfMonth(final long time) {
        calendar.setTimeInMillis(time);
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * 获取时间是当天中的第几个小时
     */
    public static int getHourOfDay(final long time) {
        calendar.setTimeInMillis(time);
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * 获取时间是当前小时中的第几个分钟
     */
    public static int getMinute(final long time) {
        calendar.setTimeInMillis(time);
        return calendar.get(Calendar.MINUTE);
    }

}
