package com.cyrofen.cams.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具：格式化、解析，以及年、季度、月的起止时间（本地时区）
 */
public class DateUtil {

    /**
     * "yyyy-MM-dd"；date 为 null 时返回空串
     */
    public static String formatDate(Date date) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date);
    }

    public static String format(long time, String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(time));
    }

    /**
     * 解析失败或 text 为空时返回 null
     */
    public static Date parseDate(String text, String pattern) {
        if (text == null || text.length() == 0) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern, Locale.CHINA).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * 毫秒数；解析失败时返回 0
     */
    public static long stringToLong(String text, String pattern) {
        Date date = parseDate(text, pattern);
        return date == null ? 0 : date.getTime();
    }

    /**
     * 未选开始日期时选择器打开的日期：本月第一天
     */
    public static Date getDefaultDate() {
        return getMonthStart();
    }

    public static Date getYearStart() {
        Calendar calendar = dayStart();
        calendar.set(Calendar.MONTH, Calendar.JANUARY);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    public static Date getQuarterStart() {
        return getPreviousQuarterStart(0);
    }

    public static Date getMonthStart() {
        return getPreviousMonthStart(0);
    }

    /**
     * count 个季度之前那个季度的第一天 00:00:00
     */
    public static Date getPreviousQuarterStart(int count) {
        return quarterStart(count).getTime();
    }

    /**
     * count 个季度之前那个季度的最后一刻（最后一天 23:59:59.999）
     */
    public static Date getPreviousQuarterEnd(int count) {
        Calendar calendar = quarterStart(count);
        calendar.add(Calendar.MONTH, 3);
        calendar.add(Calendar.MILLISECOND, -1);
        return calendar.getTime();
    }

    /**
     * count 个月之前那个月的第一天 00:00:00
     */
    public static Date getPreviousMonthStart(int count) {
        return monthStart(count).getTime();
    }

    /**
     * count 个月之前那个月的最后一刻（最后一天 23:59:59.999）
     */
    public static Date getPreviousMonthEnd(int count) {
        Calendar calendar = monthStart(count);
        calendar.add(Calendar.MONTH, 1);
        calendar.add(Calendar.MILLISECOND, -1);
        return calendar.getTime();
    }

    private static Calendar monthStart(int count) {
        Calendar calendar = dayStart();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MONTH, -count);
        return calendar;
    }

    private static Calendar quarterStart(int count) {
        Calendar calendar = dayStart();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        int month = calendar.get(Calendar.MONTH);
        calendar.set(Calendar.MONTH, month - month % 3);
        calendar.add(Calendar.MONTH, -3 * count);
        return calendar;
    }

    private static Calendar dayStart() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
}
