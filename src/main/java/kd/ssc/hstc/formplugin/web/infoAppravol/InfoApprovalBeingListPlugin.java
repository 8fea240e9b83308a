/*
 * Runs the inherited list-column setup, then flags the person photo and person name columns of
 * this information-review list as fixed so they stay frozen while the list scrolls.
 */
package kd.ssc.hstc.formplugin.web.infoAppravol;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.IListColumn;
import kd.ssc.hstc.formplugin.web.common.BizTaskCommonList;

/**
 * 信息审核待办列表
 * 
 */
public class InfoApprovalBeingListPlugin extends BizTaskCommonList {

	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		super.beforeCreateListColumns(args);
		// 处理冻结列
		Set<String> set = new HashSet<>();
		set.add("hspm_infoapproval.person.headsculpture");
		set.add("hspm_infoapproval.person.name");
		List<IListColumn> columns = args.getListColumns();
		columns.forEach(item -> {
			// Matching is an exact comparison on the list field key; columns with any other key
			// keep their fixed setting untouched.
			if (set.contains(item.getListFieldKey())) {
				item.setFixed(true);
			}
		});
	}
}
