package kd.ssc.hstc.common.salary;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;

/**
 * Messages of the salary task lists.
 */
public class SalaryConstants {

    private SalaryConstants() {
    }

    /**
     * Shows the message of the key: "select" asks the user to select data first.
     */
    public static void showMessage(IFormView view, String key) {
        if ("select".equals(key)) {
            view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "SalaryConstants_0",
                    "ssc-hstc-formplugin"));
        }
    }
}
