// Stand-in for the shared-service platform's plug-in of a bill shown inside a task page: once the
// bill has bound its data, it tells the task page that the bill is loaded (page cache
// SSC_FORM_ISLOAD = "false").
package kd.bos.ext.ssc.plugin;

import java.util.EventObject;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;

public class BillFormShowCustomerPlugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        IFormView taskPage = getView().getParentView();
        if (taskPage != null) {
            taskPage.getPageCache().put("SSC_FORM_ISLOAD", Boolean.FALSE.toString());
        }
    }
}
