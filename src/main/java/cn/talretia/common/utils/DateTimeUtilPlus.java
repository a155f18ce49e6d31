/*
 * Converts between LocalDateTime, Instant and epoch milliseconds in the JVM's default zone, so
 * results shift if that zone changes.
 */
package cn.talretia.common.utils;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;

/**
 * 日期时间转换工具，统一使用系统时区
 */
public class DateTimeUtilPlus {

    private DateTimeUtilPlus() {
        //this is a util class
    }

    public static long toEpochMilli(LocalDateTime localDateTime) {
        // A local time inside a daylight-saving gap is moved later by the gap's length before
        // conversion.
        return localDateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    public static LocalDateTime toLocalDateTime(Instant instant) {
        return LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
    }

    public static LocalDateTime toLocalDateTime(long epochMilli) {
        return toLocalDateTime(Instant.ofEpochMilli(epochMilli));
    }
}
