/*
 * Static accessors for localized workbench labels. Each loads a resource by key from the
 * ssc-hstc-formplugin project, with the Chinese text as the default. The labels are the duty-time
 * text, weekday names and statistics captions.
 */
package kd.ssc.hstc.formplugin.web.workbench.common;

import kd.bos.dataentity.resource.ResManager;

public class WorkBenchKDString {

	private WorkBenchKDString() {
		// Throwing here stops instantiation even when the private constructor is reached through
		// reflection.
		throw new IllegalStateException("Utility class");
	}

	public static String timeStr(int hour, int minute) {
		// The {0} and {1} placeholders receive hour and minute in that order. getDutyTimeStr
		// passes values that are zero or positive.
		return ResManager.loadKDString("{0}小时{1}分", "WorkBenchKDString_0", "ssc-hstc-formplugin",
				new Object[] { hour, minute });
	}

	/**
	 * Numbered so that 7 is Sunday and 1 to 6 are Monday to Saturday. The resource keys run in a
	 * different order, from 1 to 7 starting at Sunday.
	 */
	public static String WeekDay7() {
		return ResManager.loadKDString("周日", "WorkBenchKDString_1", "ssc-hstc-formplugin", new Object[0]);
	}

	public static String WeekDay1() {
		return ResManager.loadKDString("周一", "WorkBenchKDString_2", "ssc-hstc-formplugin", new Object[0]);
	}

	public static String WeekDay2() {
		return ResManager.loadKDString("周二", "WorkBenchKDString_3", "ssc-hstc-formplugin", new Object[0]);
	}

	public static String WeekDay3() {
		return ResManager.loadKDString("周三", "WorkBenchKDString_4", "ssc-hstc-formplugin", new Object[0]);
	}

	public static String WeekDay4() {
		return ResManager.loadKDString("周四", "WorkBenchKDString_5", "ssc-hstc-formplugin", new Object[0]);
	}

	public static String WeekDay5() {
		return ResManager.loadKDString("周五", "WorkBenchKDString_6", "ssc-hstc-formplugin", new Object[0]);
	}

	public static String WeekDay6() {
		return ResManager.loadKDString("周六", "WorkBenchKDString_7", "ssc-hstc-formplugin", new Object[0]);
	}

	public static String addName() {
		return ResManager.loadKDString("当日新增", "WorkBenchKDString_8", "ssc-hstc-formplugin", new Object[0]);
	}

	public static String remainName() {
		return ResManager.loadKDString("昨日剩余", "WorkBenchKDString_9", "ssc-hstc-formplugin", new Object[0]);
	}

	public static String avgName() {
		return ResManager.loadKDString("人均处理量", "WorkBenchKDString_10", "ssc-hstc-formplugin", new Object[0]);
	}

	public static String billName() {
		return ResManager.loadKDString("单", "WorkBenchKDString_11", "ssc-hstc-formplugin", new Object[0]);
	}

}
