/*
 * Fixes the person name and employee number columns of the hpdi_sinsurverbill list so they stay in
 * place while the list scrolls sideways.
 */
package kd.ssc.hstc.formplugin.web.salary.sinsurver;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.plugin.AbstractListPlugin;

public class SinsurverBillList extends AbstractListPlugin {

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        args.getListColumn("hpdi_sinsurverbill.personname").setFixed(true);
        args.getListColumn("hpdi_sinsurverbill.empno").setFixed(true);
    }


}
