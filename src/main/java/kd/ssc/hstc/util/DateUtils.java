package kd.ssc.hstc.util;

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
}
