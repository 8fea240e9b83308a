/*
 * Immutable value for one month, built by the date helpers that walk month ranges and find the
 * previous month.
 */
package kd.ssc.hstc.common.entity;

import java.util.Date;

/**
 * A month: its year, its number (1-12) and its first day at 00:00.
 */
public class MonthInfo {

    private final int year;
    private final int monthSeqOfYear;
    private final Date startDate;

    /**
     * startDate is stored as given and is not checked against year and month.
     */
    public MonthInfo(int year, int monthSeqOfYear, Date startDate) {
        this.year = year;
        this.monthSeqOfYear = monthSeqOfYear;
        this.startDate = startDate;
    }

    public int getYear() {
        return year;
    }

    public int getMonthSeqOfYear() {
        return monthSeqOfYear;
    }

    public Date getStartDate() {
        return startDate;
    }
}
