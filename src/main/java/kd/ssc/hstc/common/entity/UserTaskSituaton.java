/*
 * Mutable holder for one user's task figures, filled field by field through setters; only the id
 * is fixed at construction. Counts start at zero and efficiencies at BigDecimal.ZERO, so a user
 * whose figures are never set reads as zero rather than null.
 */
package kd.ssc.hstc.common.entity;

import java.math.BigDecimal;

/**
 * One user's tasks in the current and the previous period: received, done (weighted by
 * coefficient) and the completion rate (done over received).
 */
public class UserTaskSituaton {

    private final long personid;
    private int currReceiveNum;
    private int lastReceiveNum;
    private int currDoneNum;
    private int lastDoneNum;
    private BigDecimal currEfficiency = BigDecimal.ZERO;
    private BigDecimal lastEfficiency = BigDecimal.ZERO;

    /**
     * personid must not be null, because it is unboxed into the primitive field.
     */
    public UserTaskSituaton(Long personid) {
        this.personid = personid;
    }

    public long getPersonid() {
        return personid;
    }

    public int getCurrReceiveNum() {
        return currReceiveNum;
    }

    public void setCurrReceiveNum(int currReceiveNum) {
        this.currReceiveNum = currReceiveNum;
    }

    public int getLastReceiveNum() {
        return lastReceiveNum;
    }

    public void setLastReceiveNum(int lastReceiveNum) {
        this.lastReceiveNum = lastReceiveNum;
    }

    public int getCurrDoneNum() {
        return currDoneNum;
    }

    public void setCurrDoneNum(int currDoneNum) {
        this.currDoneNum = currDoneNum;
    }

    public int getLastDoneNum() {
        return lastDoneNum;
    }

    public void setLastDoneNum(int lastDoneNum) {
        this.lastDoneNum = lastDoneNum;
    }

    public BigDecimal getCurrEfficiency() {
        return currEfficiency;
    }

    /**
     * Any value is accepted, including null, which replaces the zero default.
     */
    public void setCurrEfficiency(BigDecimal currEfficiency) {
        this.currEfficiency = currEfficiency;
    }

    public BigDecimal getLastEfficiency() {
        return lastEfficiency;
    }

    public void setLastEfficiency(BigDecimal lastEfficiency) {
        this.lastEfficiency = lastEfficiency;
    }
}
