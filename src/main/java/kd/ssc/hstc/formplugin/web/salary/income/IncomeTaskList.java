/*
 * List plugin for income-proof tasks that fixes the person name and number columns, which are
 * reached through hcss_incomeproofhandle, in the same way as the task history list; its
 * hyperlink-click handler has an empty body.
 */
package kd.ssc.hstc.formplugin.web.salary.income;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class IncomeTaskList extends AbstractListPlugin {
    private static final Log logger = LogFactory.getLog(IncomeTaskList.class);

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        //指定两列锁定
        args.getListColumn("hcss_incomeproofhandle.person.name").setFixed(true);
        args.getListColumn("hcss_incomeproofhandle.person.number").setFixed(true);
    }


    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }
}
