/*
 * Builds a seven-day duty board for the users of one or more user groups in a shared service
 * center. Each day carries one list of people working at the current time and one list of people
 * who are not. getUserOfDuty loads the groups and their active members. calculateTime runs three
 * calendar queries: center-wide (level 1), group (level 2) and per user within a group (level 3).
 * It then replays them for each day, group and member through dealWithGroup, which sets up one
 * PersonInfo per user per day. That PersonInfo's status and second-based totals are then turned
 * into display text.
 */
package kd.ssc.hstc.formplugin.web.workbench.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.hstc.business.task.UserGroupService;
import kd.ssc.hstc.business.service.WorkCalendarService;
import kd.ssc.hstc.util.DateUtils;

public class DutyUserService {

	private static final Log LOG = LogFactory.getLog(DutyUserService.class);

	private static class InstanceHolder {
		private static final DutyUserService INSTANCE = new DutyUserService();
	}

	/**
	 * Lazily created singleton through the holder class; every caller shares one instance, and each
	 * thread has its own two formatters.
	 */
	public static DutyUserService getInstance() {
		// The holder class is only loaded on the first call, so the instance is built on first use
		// without locking.
		return InstanceHolder.INSTANCE;
	}

	/**
	 * SimpleDateFormat is not thread-safe, so each thread gets its own formatter from
	 * ThreadLocal.withInitial. Calendar times and the current time are both parsed by SDFTIME, so
	 * they share the same date base and can be compared directly.
	 */
	private final ThreadLocal<SimpleDateFormat> SDFTIME = ThreadLocal.withInitial(() -> new SimpleDateFormat("HH:mm"));
	private final ThreadLocal<SimpleDateFormat> SDF = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd"));

	public Map<String, Tuple<List<PersonInfo>, List<PersonInfo>>> getUserOfDuty(Long sscId, Long groupId,
			Set<Long> userGroupIdSet) {

		// Keys are the day offsets "0" to "6" from calculateTime. An empty map is returned when
		// there are no groups, no active members, or when calculateTime fails before its first
		// day.
		Map<String, Tuple<List<PersonInfo>, List<PersonInfo>>> result = new HashMap<>(7);

		DynamicObject[] groupArr = getUserGroup(groupId, userGroupIdSet);
		// 初始化时，没有付过用户组
		if (groupArr == null || groupArr.length == 0) {
			return result;
		}

		Set<Long> userIdSet = new HashSet<>();
		// The returned list is only checked for emptiness. The real output is userIdSet, the
		// distinct active user ids that the level-3 query filters on.
		List<PersonInfo> list = getUserListByGroupId(groupArr, userIdSet);
		if (list.isEmpty()) {
			return result;
		}

		Map<String, List<PersonInfo>> map = calculateTime(sscId, groupArr, userIdSet);

		Set<Entry<String, List<PersonInfo>>> entries = map.entrySet();
		Iterator<Entry<String, List<PersonInfo>>> iterator = entries.iterator();
		while (iterator.hasNext()) {
			Entry<String, List<PersonInfo>> next = iterator.next();
			String index = next.getKey();
			List<PersonInfo> personList = next.getValue();

			List<PersonInfo> left = new ArrayList<>();
			List<PersonInfo> right = new ArrayList<>();
			// setDutyTimeStr must run before getWorkStatus is read, because a total of zero or
			// less clears the working flag. For example, someone inside a calendar window whose
			// total came to 0 still lands in the right-hand list.
			if (personList != null && !personList.isEmpty()) {
				for (PersonInfo personInfo : personList) {
					setDutyTimeStr(personInfo);
					boolean workStatus = personInfo.getWorkStatus();
					if (workStatus) {
						left.add(personInfo);
					} else {
						right.add(personInfo);
					}
				}
			}
			result.put(index, new Tuple<>(left, right));
		}
		return result;
	}

	/**
	 * The difference is divided by 1000, and getDutyTimeStr later reads the totals as seconds.
	 * With a current time, a negative result is clamped to 0 so a window can never reduce a total.
	 */
	private int diffTime(Date beginTime, Date endTime, Date nowTime) {
		if (nowTime == null) {
			long diff = DateUtils.diffTime(beginTime, endTime);
			return (int) (diff / 1000);
		} else {
			long diff = DateUtils.diffTime(beginTime, endTime, nowTime);
			if (diff < 0) {
				return 0;
			}
			return (int) (diff / 1000);
		}
	}

	/**
	 * Either half-day window is skipped unless both its ends are present. For example, 09:00-12:00
	 * plus 13:00-18:00 with no current time gives 10800 + 18000 = 28800.
	 */
	private int workTime(Date amStart, Date amEnd, Date pmStart, Date pmEnd, Date nowTime) {
		int time = 0;
		if (amStart != null && amEnd != null) {
			time = diffTime(amStart, amEnd, nowTime);
		}
		if (pmStart != null && pmEnd != null) {
			time += diffTime(pmStart, pmEnd, nowTime);
		}
		return time;
	}

	private List<PersonInfo> getUserListByGroupId(DynamicObject[] groupArr, Set<Long> userIdSet) {
		List<PersonInfo> userList = new ArrayList<>(16);
		// A user who appears in several groups, or twice in one group, gets only one PersonInfo.
		// Entries with no user or with usestatus off are ignored.
		for (DynamicObject group : groupArr) {
			DynamicObjectCollection groupUsers = group.getDynamicObjectCollection("entryentity");
			for (DynamicObject groupUser : groupUsers) {
				Object userO = groupUser.get("userfield");
				final boolean status = groupUser.getBoolean("usestatus");
				if (userO != null && status) {
					DynamicObject user = (DynamicObject) userO;
					long userId = user.getLong("id");
					if (userIdSet.contains(userId)) {
						continue;
					}
					userIdSet.add(userId);
					PersonInfo personInfo = new PersonInfo();
					personInfo.setUid(user.getLong("id"));
					personInfo.setUserName(user.getString("name"));
					userList.add(personInfo);
				}
			}
		}
		return userList;
	}

	private Map<String, List<PersonInfo>> calculateTime(Long sscId, DynamicObject[] groupArr, Set<Long> userIdSet) {
		// The zone number is only logged. The current time below comes from the server's default
		// Calendar.
		DynamicObject orgTimezone = InteServiceHelper.getOrgTimezone(sscId);
		String zoneTimeNumber = null;
		if (orgTimezone != null) {
			zoneTimeNumber = orgTimezone.getString("number");
		}
		Calendar now = Calendar.getInstance();
		Date date = now.getTime();
		Map<String, List<PersonInfo>> map = new HashMap<>();
		try {
			LOG.info("DutyUserService.calculateTime zoneTimeNumber={}", zoneTimeNumber);
			// The format-then-parse round trip drops the time of day, which leaves today at
			// midnight.
			Date nowDate = SDF.get().parse(SDF.get().format(date));
			int hour = now.get(Calendar.HOUR_OF_DAY);
			int minute = now.get(Calendar.MINUTE);
			LOG.info("DutyUserService.calculateTime hour={},minute={}", hour, minute);
			// Rebuilds the current time of day from seconds since midnight, for example 14:05
			// gives 14*3600 + 5*60 = 50700. DateUtils.getTimeShow turns that into text, which must
			// parse as HH:mm or the whole calculation falls into the catch.
			Date nowTime = SDFTIME.get().parse(DateUtils.getTimeShow(hour * 60 * 60 + (minute * 60)));
			// The lower bound of every query: midnight six days ago, which covers offsets 0
			// through 6.
			Date preDate6 = DateUtils.truncateDate(DateUtils.addDay(nowDate, -6));

			Set<Long> groupIdSet = Arrays.stream(groupArr).map(group -> group.getLong("id")).collect(Collectors.toSet());

			// All rows for the week are fetched once at each level and then filtered in memory per
			// day, so the queries do not repeat inside the loops.
			DynamicObjectCollection sscCollAll = getData(sscId, null, preDate6, null);
			DynamicObjectCollection groupCollAll = getData(sscId, groupIdSet, preDate6, null);
			DynamicObjectCollection userCollAll = getData(sscId, groupIdSet, preDate6, userIdSet);

			// Offset 0 is today. It is the only day clipped at the current time and the only day
			// that can set a person working.
			for (int dayOffset = 0; dayOffset < 7; dayOffset++) {
				Date curDate = DateUtils.truncateDate(DateUtils.addDay(nowDate, -dayOffset));
				List<PersonInfo> pList = new ArrayList<>(16);
				// A fresh map for each day, keyed by user id, so that several groups add into one
				// PersonInfo per user for that day.
				Map<Long, PersonInfo> userMap = new HashMap<>();
				for (DynamicObject group : groupArr) {
					dealWithGroup(group, userMap, curDate, nowTime, dayOffset, sscCollAll, groupCollAll, userCollAll);
				}
				Set<Entry<Long, PersonInfo>> entries = userMap.entrySet();
				Iterator<Entry<Long, PersonInfo>> iterator = entries.iterator();
				while (iterator.hasNext()) {
					Entry<Long, PersonInfo> next = iterator.next();
					pList.add(next.getValue());
				}
				map.put(String.valueOf(dayOffset), pList);
			}
		} catch (Exception e) {
			LOG.info("DutyUserService.calculateTime error={}", e);
		}
		return map;
	}

	private void dealWithGroup(DynamicObject group, Map<Long, PersonInfo> userMap, Date curDate, Date nowTime, int dayOffset,
			DynamicObjectCollection sscCollAll, DynamicObjectCollection groupCollAll,
			DynamicObjectCollection userCollAll) throws ParseException {
		long groupId = group.getLong("id");
		DynamicObjectCollection groupUsers = group.getDynamicObjectCollection("entryentity");
		for (DynamicObject groupUser : groupUsers) {
			Object userO = groupUser.get("userfield");
			final boolean status = groupUser.getBoolean("usestatus");
			if (userO != null && status) {
				DynamicObject user = (DynamicObject) userO;
				long userId = user.getLong("id");
				// The user level must run first. dealDutyTimeOfUser sets the working status, the
				// leave flag and the signed user adjustment, and dealDutyTime then reads all
				// three.
				PersonInfo personInfo = getPersonInfo(userMap, user, userId);

				// 个人
				List<DynamicObject> userList = getData(userCollAll, "3", curDate, groupId, userId);
				dealDutyTimeOfUser(userList, personInfo, nowTime, dayOffset);

				// 用户组
				List<DynamicObject> groupList = getData(groupCollAll, "2", curDate, groupId, userId);
				// The center-wide level is consulted only when this group has no calendar rows for
				// the day. A non-empty group list makes dealDutyTime return true.
				boolean haveGroup = dealDutyTime(groupList, personInfo, nowTime, true, dayOffset);

				// 租户
				if (!haveGroup) {
					List<DynamicObject> sscList = getData(sscCollAll, "1", curDate, groupId, userId);
					dealDutyTime(sscList, personInfo, nowTime, false, dayOffset);
				}
				userMap.put(userId, personInfo);
			}
		}
	}

	private boolean dealDutyTime(List<DynamicObject> calendarList, PersonInfo personInfo, Date nowTime, boolean isGroup,
			int dayOffset) throws ParseException {
		// No calendar rows for the day leaves the person untouched.
		if (calendarList.isEmpty()) {
			return false;
		}

		boolean isWork = false;
		int dutyTime = 0;

		for (DynamicObject obj : calendarList) {
			String dateType = obj.getString("dateentry.datetype");

			Date amStart = tranDate(obj, "dateentry.timeentry.begintimeam");
			Date amEnd = tranDate(obj, "dateentry.timeentry.endtimeam");
			Date pmStart = tranDate(obj, "dateentry.timeentry.begintimepm");
			Date pmEnd = tranDate(obj, "dateentry.timeentry.endtimepm");

			// Date type "1" counts both windows, "5" only the morning and "6" only the afternoon.
			// Any other type adds nothing and cannot set a person working.
			if ("1".equals(dateType)) {
				if (dayOffset == 0) {
					if (DateUtils.belongTime(amStart, amEnd, nowTime) || DateUtils.belongTime(pmStart, pmEnd, nowTime)) {
						isWork = true;
					}
					dutyTime += workTime(amStart, amEnd, pmStart, pmEnd, nowTime);
				} else {
					dutyTime += workTime(amStart, amEnd, pmStart, pmEnd, null);
				}
			} else if ("5".equals(dateType)) {
				if (dayOffset == 0) {
					if (DateUtils.belongTime(amStart, amEnd, nowTime)) {
						isWork = true;
					}
					dutyTime += workTime(amStart, amEnd, null, null, nowTime);
				} else {
					dutyTime += workTime(amStart, amEnd, null, null, null);
				}
			} else if ("6".equals(dateType)) {
				if (dayOffset == 0) {
					boolean pmf = DateUtils.belongTime(pmStart, pmEnd, nowTime);
					if (pmf) {
						isWork = true;
					}
					dutyTime += workTime(null, null, pmStart, pmEnd, nowTime);
				} else {
					dutyTime += workTime(null, null, pmStart, pmEnd, null);
				}
			}
		}
		// 全天工作，半天工作，上班; a personal leave covering now keeps the person off work.
		if (!personInfo.getWorkStatus() && !personInfo.isOnLeave()) {
			personInfo.setWorkStatus(isWork);
		}
		// 之前用户应该减掉的工时
		int userTime = personInfo.getDutyTimeOfUser();
		if (isGroup) {
			// 加上之前用户减掉的工时
			dutyTime = dutyTime + userTime;
			// 组和个人可以随便排, 选最长的
			int dutyTimeOfGroup = personInfo.getDutyTimeOfGroup();
			// Across several groups on the same day, the largest total is kept, not the sum.
			if (dutyTimeOfGroup < dutyTime) {
				personInfo.setDutyTimeOfGroup(dutyTime);
			}
			// 用户组存在，则不用考虑用户
			personInfo.setDutyTimeOfUser(0);
			personInfo.setHaveGroup(true);
		} else {
			// 加上之前用户减掉的工时
			dutyTime = dutyTime + userTime;
			// 租户的优先级最低
			int dutyTimeOfSsc = personInfo.getDutyTime();
			if (dutyTimeOfSsc < dutyTime) {
				personInfo.setDutyTime(dutyTime);
			}
			personInfo.setDutyTimeOfUser(0);
		}
		return true;
	}

	private boolean dealDutyTimeOfUser(List<DynamicObject> userList, PersonInfo personInfo, Date nowTime, int dayOffset)
			throws ParseException {
		// With no personal rows the status is reset to not working. This also clears a working
		// status left by an earlier group the same day. The return value is not used by
		// dealWithGroup.
		if (userList.isEmpty()) {
			personInfo.setWorkStatus(false);
			return false;
		}

		boolean isWork = false;
		int dutyTime = 0;

		for (DynamicObject obj : userList) {
			String timeType = obj.getString("dateentry.timeentry.timetype");

			Date amStart = tranDate(obj, "dateentry.timeentry.begintimeam");
			Date amEnd = tranDate(obj, "dateentry.timeentry.endtimeam");
			Date pmStart = tranDate(obj, "dateentry.timeentry.begintimepm");
			Date pmEnd = tranDate(obj, "dateentry.timeentry.endtimepm");

			// Time type "2" subtracts its windows from the total and, when one covers the current
			// time today, marks leave. Type "3" adds them and can mark the person working. Other
			// types are ignored.
			if ("2".equals(timeType)) {
				if (dayOffset == 0) {
					// 请假
					if (amStart != null && amEnd != null && DateUtils.belongTime(amStart, amEnd, nowTime)) {
						isWork = false;
						personInfo.setOnLeave(true);
					}
					if (pmStart != null && pmEnd != null && DateUtils.belongTime(pmStart, pmEnd, nowTime)) {
						isWork = false;
						personInfo.setOnLeave(true);
					}
					int vaTime = workTime(amStart, amEnd, pmStart, pmEnd, nowTime);
					LOG.info("DutyUserService.dealDutyTimeOfUser user_vatime={}", vaTime);
					dutyTime -= vaTime;
				} else {
					int vaTime = workTime(amStart, amEnd, pmStart, pmEnd, null);
					dutyTime -= vaTime;
				}
			} else if ("3".equals(timeType)) {
				if (dayOffset == 0) {
					// 上班
					if (amStart != null && amEnd != null && DateUtils.belongTime(amStart, amEnd, nowTime)) {
						isWork = true;
					}
					if (pmStart != null && pmEnd != null && DateUtils.belongTime(pmStart, pmEnd, nowTime)) {
						isWork = true;
					}
					int otTime = workTime(amStart, amEnd, pmStart, pmEnd, nowTime);
					LOG.info("DutyUserService.dealDutyTimeOfUser user_otTime={}", otTime);
					dutyTime += otTime;
				} else {
					dutyTime += workTime(amStart, amEnd, pmStart, pmEnd, null);
				}
			}
		}

		// Overwrites, not accumulates. The working status and adjustment reflect only the last
		// group processed for this user.
		personInfo.setWorkStatus(isWork);
		personInfo.setDutyTimeOfUser(dutyTime);
		return true;
	}

	private Date tranDate(DynamicObject obj, String key) throws ParseException {
		String time = obj.getString(key);
		// An empty value means the window end is absent. A value that doesn't parse as HH:mm
		// throws ParseException up to calculateTime.
		if (StringUtils.isEmpty(time)) {
			return null;
		}
		return SDFTIME.get().parse(time);
	}

	private DynamicObjectCollection getData(Long orgId, Set<Long> groupIdSet, Date preDate6, Set<Long> userIdSet) {
		QFilter filters = new QFilter("ssccenter", "=", orgId);
		// The level is chosen by which sets are passed. Groups without users selects level 2,
		// groups with users selects level 3, and anything else selects level 1, filtered by the
		// center alone.
		if (groupIdSet != null && !groupIdSet.isEmpty() && userIdSet == null) {
			// 某用户组 (每个)
			filters.and(new QFilter("dateentry.usergroup", "in", groupIdSet));
			// level="2"
			filters.and(new QFilter("dateentry.level", "=", "2"));
		} else if (groupIdSet != null && userIdSet != null) {
			// 某用户 (每个用户)
			filters.and(new QFilter("dateentry.user", "in", userIdSet));
			// 某用户组 (每个)
			filters.and(new QFilter("dateentry.usergroup", "in", groupIdSet));
			// level="3"
			filters.and(new QFilter("dateentry.level", "=", "3"));
		} else {
			// level="1"
			filters.and(new QFilter("dateentry.level", "=", "1"));
		}
		filters.and(new QFilter("dateentry.date", ">=", preDate6));
		return WorkCalendarService.getInstance().queryData(
				"id,dateentry.id,dateentry.date,dateentry.level,dateentry.ssc,dateentry.usergroup,dateentry.datetype,dateentry.user,dateentry.timeentry.*",
				new QFilter[] { filters });
	}

	private List<DynamicObject> getData(DynamicObjectCollection coll, String level, Date curDate, long groupId,
			long userId) {
		List<DynamicObject> list = new ArrayList<>();
		if (coll == null || coll.isEmpty()) {
			return list;
		}
		for (DynamicObject dy : coll) {
			// Day matching uses commons-lang3 DateUtils.isSameDay. It throws
			// IllegalArgumentException on a null date, which ends up in calculateTime's catch.
			if (!org.apache.commons.lang3.time.DateUtils.isSameDay(dy.getDate("dateentry.date"), curDate)) {
				continue;
			}
			if ("1".equals(level)) {
				// 租户
				list.add(dy);
			} else if ("2".equals(level)) {
				// 用户组
				long userGroup = dy.getLong("dateentry.usergroup");
				// Comparing the string forms of the two longs gives the same result as comparing
				// their numbers.
				if (String.valueOf(groupId).equals(String.valueOf(userGroup))) {
					list.add(dy);
				}
			} else if ("3".equals(level)) {
				// 用户
				long userGroup = dy.getLong("dateentry.usergroup");
				long user = dy.getLong("dateentry.user");
				if (String.valueOf(groupId).equals(String.valueOf(userGroup))
						&& String.valueOf(user).equals(String.valueOf(userId))) {
					list.add(dy);
				}
			}
		}
		return list;
	}

	private DynamicObject[] getUserGroup(Long groupId, Set<Long> userGroupIdSet) {
		Set<Long> groupIdSet = new HashSet<>();
		// A positive groupId restricts the board to that single group. Otherwise every id in
		// userGroupIdSet is loaded.
		if (groupId > 0) {
			groupIdSet.add(groupId);
		} else {
			groupIdSet.addAll(userGroupIdSet);
		}
		return UserGroupService.getInstance().queryUserGroupById(groupIdSet);
	}

	private PersonInfo getPersonInfo(Map<Long, PersonInfo> userMap, DynamicObject user, long userId) {
		PersonInfo personInfo = userMap.get(userId);
		// Unlike getUserListByGroupId, this also fills in the picture. The new object is only
		// stored by dealWithGroup after all three levels have been applied.
		if (personInfo == null) {
			personInfo = new PersonInfo();
			personInfo.setUid(user.getLong("id"));
			personInfo.setUserName(user.getString("name"));
			personInfo.setPicture(user.getString("picturefield"));
		}
		return personInfo;
	}

	private void setDutyTimeStr(PersonInfo personInfo) {
		// haveGroup picks which total is displayed: the largest group total, or the center-wide
		// total when no group calendar applied that day.
		if (personInfo.isHaveGroup()) {
			int dutyTimeOfGroup = personInfo.getDutyTimeOfGroup();
			personInfo.setDutyTimeStr(getDutyTimeStr(personInfo, dutyTimeOfGroup));
		} else {
			int dutyTime = personInfo.getDutyTime();
			personInfo.setDutyTimeStr(getDutyTimeStr(personInfo, dutyTime));
		}
	}

	private String getDutyTimeStr(PersonInfo personInfo, int dutyTimeOfUser) {
		int hour = 0;
		int minute = 0;
		if (dutyTimeOfUser > 0) {
			// Seconds to hours and leftover minutes, for example 9000 gives 2 hours and 30
			// minutes. Seconds below a minute are dropped.
			hour = dutyTimeOfUser / 60 / 60;
			minute = (dutyTimeOfUser / 60) % 60;
		} else {
			// A zero or negative total shows as 0 hours 0 minutes and also marks the person as not
			// working.
			personInfo.setWorkStatus(false);
		}
		return WorkBenchKDString.timeStr(hour, minute);
	}
}
