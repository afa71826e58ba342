/*
 * Static helpers that build property names, dotted paths and comma-separated field lists by plain
 * string joining. They also supply a shared BigDecimal 2 and date formatters. The short and long
 * formatters delegate to DateUtil, and the compact one is built here; each call returns a new
 * instance.
 */
package kd.fi.fa.common.util;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.stream.Collectors;

/**
 * 固定资产公共工具：属性名拼接（id/dot/comma/join）、常量与日期格式。
 */
public final class Fa {

    public static final BigDecimal TWO = new BigDecimal(2);

    private Fa() {
    }

    /**
     * 引用属性的id字段名，如 id("creator") = "creator_id"
     */
    public static String id(String field) {
        return field + "_id";
    }

    /**
     * 用"."拼接属性路径，如 dot("assetbook", "curperiod") = "assetbook.curperiod"
     */
    public static String dot(String... parts) {
        return join(".", parts);
    }

    /**
     * 用","拼接字段列表
     */
    public static String comma(String... parts) {
        return join(",", parts);
    }

    public static String join(String sep, String... parts) {
        // String.join writes a null element as the text null.
        return String.join(sep, parts);
    }

    public static String join(Object[] parts, String sep) {
        return join(Arrays.asList(parts), sep);
    }

    public static String join(Collection<?> parts, String sep) {
        // Each element goes through String.valueOf, so nulls appear as null; an empty collection
        // gives an empty string.
        return parts.stream().map(String::valueOf).collect(Collectors.joining(sep));
    }

    /**
     * 日期格式 yyyy-MM-dd，每次返回新实例（SimpleDateFormat 非线程安全）
     */
    public static DateFormat getDF() {
        return DateUtil.getShortDate();
    }

    /**
     * 时间格式 yyyy-MM-dd HH:mm:ss
     */
    public static DateFormat getTF() {
        return DateUtil.getLongDate();
    }

    /**
     * 紧凑时间格式 yyyyMMddHHmmssSSS，用于生成编号
     */
    public static DateFormat getTF2() {
        // The result is millisecond-precise, 17 digits, so two calls in the same millisecond
        // produce the same text.
        return new SimpleDateFormat("yyyyMMddHHmmssSSS");
    }

    /**
     * 日期截取到天（时分秒清零）
     */
    public static Date getDFDate(Date date) {
        return DateUtil.stripTime(date);
    }
}
