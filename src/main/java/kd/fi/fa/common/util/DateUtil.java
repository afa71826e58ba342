/*
 * Date helpers built on Calendar and java.time in the JVM default time zone: null-aware
 * comparison, truncation to the day, day and month arithmetic, and day or month spans between two
 * dates. Every comparison goes through compareDate, which ranks null below any date; the
 * short-date variants truncate both sides with stripTime first. Formatters are created new on each
 * call, so no SimpleDateFormat instance is shared between threads. Span methods convert both dates
 * to LocalDate first, so the time of day never affects a count.
 */
package kd.fi.fa.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtil {

    private static final String SHORT_PATTERN = "yyyy-MM-dd";

    private static final String LONG_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * 比较两个日期（精确到毫秒）；null 视为最小
     */
    public static int compareDate(Date a, Date b) {
        if (a == null || b == null) {
            // Both null gives 0, only a null gives -1, and only b null gives 1.
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        return Long.compare(a.getTime(), b.getTime());
    }

    /**
     * 只比较年月日，忽略时分秒；null 视为最小
     */
    public static int compareShortDate(Date a, Date b) {
        // stripTime keeps null as null, so the null ordering of compareDate still applies here.
        return compareDate(stripTime(a), stripTime(b));
    }

    public static String formatToString(Date date) {
        // A null date gives a null string instead of throwing.
        return date == null ? null : getShortDate().format(date);
    }

    /**
     * yyyy-MM-dd，每次返回新实例
     */
    public static SimpleDateFormat getShortDate() {
        return new SimpleDateFormat(SHORT_PATTERN);
    }

    /**
     * yyyy-MM-dd HH:mm:ss，每次返回新实例
     */
    public static SimpleDateFormat getLongDate() {
        return new SimpleDateFormat(LONG_PATTERN);
    }

    public static Date parseDate(String text, String pattern, boolean lenient) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // With lenient false, out-of-range parts such as month 13 throw ParseException instead of
        // rolling into the next year.
        format.setLenient(lenient);
        return format.parse(text);
    }

    public static Date addDay(Date date, int days) {
        // Calendar carries overflow across month and year ends, so the last day of December plus
        // one day is the first of January.
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    /**
     * 加自然月，如 1月15日加3个月为4月15日；月末日不存在时取该月最后一天
     */
    public static Date addNaturalMonth(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    private static Date add(Date date, int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        // date must not be null; Calendar.setTime reads its time and throws otherwise.
        calendar.setTime(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }

    /**
     * 较晚的日期；任一为 null 时取另一个
     */
    public static Date maxDate(Date a, Date b) {
        // The >= keeps a on a tie. If only one argument is null it ranks lowest, so the other one
        // wins; if both are null the result is null.
        return compareDate(a, b) >= 0 ? a : b;
    }

    public static boolean isSameDay(Date a, Date b) {
        // Unlike compareShortDate, any null argument gives false rather than counting two nulls as
        // equal.
        return a != null && b != null && compareShortDate(a, b) == 0;
    }

    /**
     * 当天 00:00:00.000
     */
    public static Date getCurrentDayStart(Date date) {
        return stripTime(date);
    }

    /**
     * 去掉时分秒，返回当天 00:00:00.000
     */
    public static Date stripTime(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public static Date getShortTypeDay(Date date) {
        return stripTime(date);
    }

    /**
     * 两个日期相差的天数（按日历日，忽略时分秒），from 晚于 to 时为负
     */
    public static int getDiffDays(Date from, Date to) {
        // Because the times are dropped first, 23:59 on one day to 00:01 on the next counts as 1
        // day. A null date throws in toLocalDate.
        return (int) ChronoUnit.DAYS.between(toLocalDate(from), toLocalDate(to));
    }

    /**
     * 区间 [from, to] 的天数，includeStart/includeEnd 表示是否计入起始日/截止日，
     * 如 2023-01-01 至 2023-12-31 两端都计入为 365 天
     */
    public static int getDiffDays(Date from, Date to, boolean includeStart, boolean includeEnd) {
        // For the first to the last day of a 365-day year, the raw difference is 364. Counting
        // both ends gives 365, counting one end gives 364, and counting neither gives 363.
        int days = getDiffDays(from, to);
        if (includeStart && includeEnd) {
            return days + 1;
        }
        return includeStart || includeEnd ? days : days - 1;
    }

    public static int getDiffMonthsByLocalDate(Date start, Date end, boolean includeEnd) {
        return getDiffMonthsByLocalDate(start, end, includeEnd, false);
    }

    /**
     * 两个日期相差的整月数，includeEnd 为 true 时截止日计入（2023-01-01 至 2023-12-31 为 12 个月）；
     * roundUp 为 true 时不足一个月的零头按一个月计，否则舍去
     */
    public static int getDiffMonthsByLocalDate(Date start, Date end, boolean includeEnd, boolean roundUp) {
        LocalDate endDate = toLocalDate(end);
        if (includeEnd) {
            // Moving the end one day later makes a span that ends on the last day of a month count
            // as whole months. The first of January to the last of December becomes first of
            // January to first of January: 12 months and 0 days.
            endDate = endDate.plusDays(1);
        }
        Period period = Period.between(toLocalDate(start), endDate);
        // toTotalMonths is years × 12 plus months; any leftover days are dropped here.
        int months = (int) period.toTotalMonths();
        // For example, January 1 to February 15 with includeEnd becomes January 1 to February 16.
        // That is 1 month and 15 days, which rounds up to 2.
        if (roundUp && period.getDays() > 0) {
            months++;
        }
        return months;
    }

    private static LocalDate toLocalDate(Date date) {
        // The day boundary comes from the system default zone, the same zone Calendar uses above.
        return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
