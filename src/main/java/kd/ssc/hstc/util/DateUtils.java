package kd.ssc.hstc.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.ssc.hstc.common.entity.MonthInfo;
import kd.ssc.hstc.common.entity.WeekInfo;

/**
 * Day, week and month arithmetic in the server's time zone. Weeks run from Monday to Sunday and
 * are numbered as in ISO 8601.
 */
public class DateUtils {

    private DateUtils() {
    }

    private static Calendar calendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.setMinimalDaysInFirstWeek(4);
        calendar.setTime(date);
        return calendar;
    }

    /**
     * The date at 00:00 of its day.
     */
    public static Date truncateDate(Date date) {
        Calendar calendar = calendar(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public static Date addDay(Date date, int days) {
        Calendar calendar = calendar(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    public static Date getTodayTruncate() {
        return truncateDate(new Date());
    }

    public static Date getFirstDayOfCurrentMonth() {
        Calendar calendar = calendar(getTodayTruncate());
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    /**
     * The last day of the current month at 00:00.
     */
    public static Date getLastDayOfCurrentMonth() {
        Calendar calendar = calendar(getFirstDayOfCurrentMonth());
        calendar.add(Calendar.MONTH, 1);
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        return calendar.getTime();
    }

    /**
     * The week that holds the date.
     */
    public static WeekInfo getWeekInfo(Date date) {
        Calendar calendar = calendar(truncateDate(date));
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        Date start = calendar.getTime();
        return new WeekInfo(calendar.getWeekYear(), calendar.get(Calendar.WEEK_OF_YEAR), start, addDay(start, 6));
    }

    /**
     * The weeks from the one that holds the start to the one that holds the end, in order.
     */
    public static List<WeekInfo> getWeekInfos(Date startDate, Date endDate) {
        List<WeekInfo> weeks = new ArrayList<>();
        for (WeekInfo week = getWeekInfo(startDate); !week.getStartDate().after(endDate);
             week = getWeekInfo(addDay(week.getStartDate(), 7))) {
            weeks.add(week);
        }
        return weeks;
    }

    /**
     * The months from the one that holds the start to the one that holds the end, in order.
     */
    public static List<MonthInfo> getMonthInfos(Date startDate, Date endDate) {
        List<MonthInfo> months = new ArrayList<>();
        Calendar calendar = calendar(truncateDate(startDate));
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        while (!calendar.getTime().after(endDate)) {
            months.add(new MonthInfo(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.getTime()));
            calendar.add(Calendar.MONTH, 1);
        }
        return months;
    }

    /**
     * The previous month.
     */
    public static MonthInfo getLastMonthInfo() {
        Calendar calendar = calendar(getFirstDayOfCurrentMonth());
        calendar.add(Calendar.MONTH, -1);
        return new MonthInfo(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.getTime());
    }

    /**
     * The count hourly points ending at the next whole hour (the current one when the time is on
     * it), in order: 25 points make 24 hourly spans.
     */
    public static List<Date> getTimePoints(Date date, int count) {
        Calendar calendar = calendar(date);
        boolean onTheHour = calendar.get(Calendar.MINUTE) == 0 && calendar.get(Calendar.SECOND) == 0
                && calendar.get(Calendar.MILLISECOND) == 0;
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (!onTheHour) {
            calendar.add(Calendar.HOUR_OF_DAY, 1);
        }
        calendar.add(Calendar.HOUR_OF_DAY, 1 - count);
        List<Date> points = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            points.add(calendar.getTime());
            calendar.add(Calendar.HOUR_OF_DAY, 1);
        }
        return points;
    }

    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * The day of the week as a Calendar constant (Calendar.SUNDAY to Calendar.SATURDAY).
     */
    public static int getWeekDay(Date date) {
        return calendar(date).get(Calendar.DAY_OF_WEEK);
    }

    /**
     * Milliseconds from the begin to the end.
     */
    public static long diffTime(Date beginTime, Date endTime) {
        return endTime.getTime() - beginTime.getTime();
    }

    /**
     * Milliseconds from the begin to the end or to now, whichever comes first; below 0 when now
     * is before the begin.
     */
    public static long diffTime(Date beginTime, Date endTime, Date nowTime) {
        return Math.min(endTime.getTime(), nowTime.getTime()) - beginTime.getTime();
    }

    /**
     * The seconds since midnight as "HH:mm".
     */
    public static String getTimeShow(int seconds) {
        return String.format("%02d:%02d", seconds / 3600, seconds / 60 % 60);
    }

    /**
     * Whether the time lies from the start to the end (both included); false when either is
     * missing.
     */
    public static boolean belongTime(Date startTime, Date endTime, Date time) {
        return startTime != null && endTime != null && !time.before(startTime) && !time.after(endTime);
    }
}
