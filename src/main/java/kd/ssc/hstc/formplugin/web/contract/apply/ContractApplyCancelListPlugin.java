/*
 * Adjusts the list whose columns belong to hlcm_contractapplycancel. After the inherited setup, it
 * freezes the avatar and employee-name columns and sets a fixed row order.
 */
package kd.ssc.hstc.formplugin.web.contract.apply;

import java.util.HashSet;
import java.util.Set;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.ssc.hstc.formplugin.web.contract.common.ContractService;

/**
 * 作废申请单 列表插件
 *
 */
public class ContractApplyCancelListPlugin extends ContractApplyListPlugin {

	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		super.beforeCreateListColumns(args);
		
		//冻结列
		Set<String> set=new HashSet<>();
		set.add("hlcm_contractapplycancel.person.headsculpture");//头像
		set.add("hlcm_contractapplycancel.empname");//员工姓名
		
		ContractService.getInstance().beforeCreateListColumns(args, set);

	}

	/**
	 * Priority sorts descending here, so a row of priority 3 is listed before one of priority 1.
	 * Equal priorities fall back to earlier receive time, then earlier signed date.
	 */
	@Override
	public void setFilter(SetFilterEvent event) {
		super.setFilter(event);
		//默认按所有级别的优先级倒排
		//按角标优先级和合同签署日期排序激活状态的单据
		event.setOrderBy("tasklevelid.priority desc,receivetime asc,hlcm_contractapplycancel.signeddate asc");

	}
}
