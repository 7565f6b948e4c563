/*
 * Formats and parses timestamps in a fixed +08:00 zone (Asia/Shanghai or GMT+08:00) and builds a
 * new formatter on each call rather than sharing one. Compact digit strings are parsed with a
 * pattern chosen by their length. A text form of day, month abbreviation and year is converted to
 * an eight-digit date.
 */
package com.dranovik.esb.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {
    /**
     * 当前时间
     */
    public static final String NOW_TIME_FORMAT ="yyyy-MM-dd HH:mm:ss.SSS";

    public static final String DATE_FORMAT_01 ="yyyyMMddHHmmss";
    public static final String DATE_FORMAT_011 ="yyyyMMddHHmmssS";
    public static final String DATE_FORMAT_012 ="yyyyMMddHHmmssSS";
    public static final String DATE_FORMAT_013 ="yyyyMMddHHmmssSSS";



    public static String getNowTime(){
        Date now = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat(NOW_TIME_FORMAT);
        // Formatting uses Asia/Shanghai rather than the JVM default zone, so the text is the same
        // on any host.
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        return sdf.format(now);
    }

    /**
     * 将字符串时间转化为LocalDateTime
     * @param time 待转化的时间
     * @param format 时间格式
     * @return
     */
    public static LocalDateTime formatStr2LocalDateTime(String time, String format){
        DateTimeFormatter df = DateTimeFormatter.ofPattern(format).withZone(ZoneId.of("GMT+08:00"));
        return LocalDateTime.parse(time,df);
    }

    public static LocalDateTime formatStr2DefaultLocalDateTime(String time){
        return formatStr2LocalDateTime(time, DateUtils.NOW_TIME_FORMAT);
    }

    public static Date formatStr2DateTime(String date) throws ParseException {
        if (StringUtils.isEmpty(date)) {
            return null;
        }
        // The length picks the pattern: 14 digits for seconds, and 15 to 17 digits for one to
        // three trailing digits that the S field reads as milliseconds.
        String format=DateUtils.DATE_FORMAT_01;
        if(date.length()==14){
            format=DateUtils.DATE_FORMAT_01;
        }else if(date.length()==15){
            format=DateUtils.DATE_FORMAT_011;
        }else if(date.length()==16){
            format=DateUtils.DATE_FORMAT_012;
        }else if(date.length()==17){
            format=DateUtils.DATE_FORMAT_013;
        }else{
            // Shorter input is right-padded with zeros to 14 characters and parsed as
            // yyyyMMddHHmmss. For example, an 8-digit date gets six zeros, which means midnight.
            // Input over 17 characters is not padded and keeps the 14-digit pattern.
            StringBuffer buffer = new StringBuffer(date);
            if(buffer.length() < 14){
                while (buffer.length()<14){
                    buffer.append("0");
                }
            }
            date = new String(buffer);
        }
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        return sdf.parse(date);
    }

    public static String dateToStringFormat1(Date date) {
        if (date == null) {
            return "";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(DateUtils.DATE_FORMAT_013);
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        return sdf.format(date);
    }

    /**
     * 将字符串日期转成yyyyMMdd格式
     * @param t
     * @return
     */
    public static String getStrDate(String t) {
        if(StringUtils.isEmpty(t)){
            return "";
        }
        // Expects a day, an English month abbreviation and a two-digit year. If parsing fails, the
        // stack trace is printed and the input is returned unchanged.
        SimpleDateFormat formatter = new SimpleDateFormat("ddMMMyy",Locale.ENGLISH);
        Date date;
        try {
            date = formatter.parse(t);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd",Locale.ENGLISH);
            return dateFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return t;
    }

}
