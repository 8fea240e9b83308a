/*
 * Processing-history list for business data fill-in bills, with the same countdown column as its
 * parent. Its refreshstatus button needs a selection; without one it shows a "select" prompt. The
 * selected ids are resolved through the task history records to bill ids, which are passed to the
 * HPDI share service's refreshStatus call. Only a successful reply is shown, as a notification
 * with the service's message.
 */
package kd.ssc.hstc.formplugin.web.salary.bizdata;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.orm.query.QFilter;
import kd.ssc.hstc.business.service.TaskService;
import kd.ssc.hstc.business.servicehelper.SWCServiceHelper;
import kd.ssc.hstc.common.salary.SalaryConstants;

/**
 * 业务数据填报单处理历史
 *
 */
public class BizdatabillTaskHistoryList extends BizdataBillList {
	
	/**
	 * Redeclares the parent's ID constant with the same value, so code using either one reads the
	 * same field.
	 */
	public static final String ID = "id";
	
    @Override
    public void itemClick(ItemClickEvent evt) {
    	
    	super.itemClick(evt);
		String itemKey = evt.getItemKey();
		ListSelectedRowCollection listSelectedData = this.getSelectedRows();

		// 刷新状态
		if ("refreshstatus".equals(itemKey)) {
		
			// An empty selection shows the shared "select" prompt and sends nothing to the
			// service.
			if (listSelectedData == null || listSelectedData.isEmpty()) {
				SalaryConstants.showMessage(this.getView(), "select");
				return;
			}
			
			// A set drops repeated ids; each primary key is cast directly to Long.
			Set<Long> idSet = 
					listSelectedData.stream()
					.map(dd->(Long)dd.getPrimaryKeyValue())
					.collect(Collectors.toSet());
			QFilter idFilter = new QFilter(ID, "in", idSet);
			// History records are queried instead of active tasks, because this list shows handled
			// tasks.
			DynamicObject[] taskInfos = TaskService.getInstance().queryTaskHistory("id,billlongid",
			                new QFilter[]{idFilter});
			Object[] billLongIds = Arrays.stream(taskInfos).map(dy -> dy.getLong("billlongid")).toArray();
			
			Map<String, Object> params = new HashMap<>(4);
			// Bill ids, not the selected row ids, are sent under the key listSelectedData.
			params.put("listSelectedData", Arrays.asList(billLongIds));
			Map<String, Object> resultMap = (Map<String, Object>) SWCServiceHelper.invokeHPDIService("IShareService", "refreshStatus", new Object[] {params});
			// Only a successful reply shows a message; any other reply leaves the view unchanged.
			if (resultMap != null && (Boolean) resultMap.get("success")) {
				this.getView().showSuccessNotification(String.valueOf(resultMap.get("msg")));
			}
			
		}
    }
    
}
