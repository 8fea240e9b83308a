/*
 * Serializable record for one user on the duty board: id, name and picture, four task counters,
 * the working and leave flags, and duty figures. Duty figures are totals in seconds, plus the
 * display text built from them.
 */
package kd.ssc.hstc.formplugin.web.workbench.common;

import java.io.Serializable;

public class PersonInfo implements Serializable {

	private static final long serialVersionUID = 2696658471964883896L;

	private long uid;
	private String picture;
	private String userName;
	private boolean workStatus;

	private int todoNum;
	private int pauseNum;
	private int overdueNum;
	private int doneNum;

	// 个人的工时
	private int dutyTimeOfUser;
	// 是否有用户组
	private boolean haveGroup;
	// 个人请假覆盖当前时间
	private boolean onLeave;
	// 用户组的工时
	private int dutyTimeOfGroup;
	// 当前租户的工时
	private int dutyTime;
	private String dutyTimeStr;

	public long getUid() {
		return uid;
	}

	public void setUid(long uid) {
		this.uid = uid;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public boolean getWorkStatus() {
		return workStatus;
	}

	public void setWorkStatus(boolean workStatus) {
		this.workStatus = workStatus;
	}

	public int getDutyTime() {
		return dutyTime;
	}

	public void setDutyTime(int dutyTime) {
		this.dutyTime = dutyTime;
	}

	public String getDutyTimeStr() {
		return dutyTimeStr;
	}

	public void setDutyTimeStr(String dutyTimeStr) {
		this.dutyTimeStr = dutyTimeStr;
	}

	public int getTodoNum() {
		return todoNum;
	}

	public void setTodoNum(int todoNum) {
		this.todoNum = todoNum;
	}

	public int getPauseNum() {
		return pauseNum;
	}

	public void setPauseNum(int pauseNum) {
		this.pauseNum = pauseNum;
	}

	public int getOverdueNum() {
		return overdueNum;
	}

	public void setOverdueNum(int overdueNum) {
		this.overdueNum = overdueNum;
	}

	public int getDoneNum() {
		return doneNum;
	}

	public void setDoneNum(int doneNum) {
		this.doneNum = doneNum;
	}

	public int getDutyTimeOfUser() {
		return dutyTimeOfUser;
	}

	public void setDutyTimeOfUser(int dutyTimeOfUser) {
		this.dutyTimeOfUser = dutyTimeOfUser;
	}

	public int getDutyTimeOfGroup() {
		return dutyTimeOfGroup;
	}

	public void setDutyTimeOfGroup(int dutyTimeOfGroup) {
		this.dutyTimeOfGroup = dutyTimeOfGroup;
	}

	public String getPicture() {
		return picture;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}

	public boolean isHaveGroup() {
		return haveGroup;
	}

	public void setHaveGroup(boolean haveGroup) {
		this.haveGroup = haveGroup;
	}

	public boolean isOnLeave() {
		return onLeave;
	}

	public void setOnLeave(boolean onLeave) {
		this.onLeave = onLeave;
	}

}
