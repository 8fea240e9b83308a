package kd.ssc.hstc.common.entity;

import java.util.Date;

/**
 * A week (Monday to Sunday): its week-based year, its number in that year, its first day and its
 * last day (both at 00:00).
 */
public class WeekInfo {

    private final int year;
    private final int weekSeqOfYear;
    private final Date startDate;
    private final Date endDate;

    public WeekInfo(int year, int weekSeqOfYear, Date startDate, Date endDate) {
        this.year = year;
        this.weekSeqOfYear = weekSeqOfYear;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public int getYear() {
        return year;
    }

    public int getWeekSeqOfYear() {
        return weekSeqOfYear;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }
}
