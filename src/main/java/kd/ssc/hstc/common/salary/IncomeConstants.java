package kd.ssc.hstc.common.salary;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;

/**
 * Operations and messages of the income-proof task pages.
 */
public class IncomeConstants {

    private static final String BUNDLE = "ssc-hstc-formplugin";

    /**
     * The list operations run on the selected bills as they are (issue log and resign have their
     * own handling).
     */
    public static final Collection<String> ACTIONID_OPS = Collections.unmodifiableList(
            Arrays.asList("issued", "downcustomatt"));

    private IncomeConstants() {
    }

    /**
     * Shows the message of the key: "dataChanged" warns of unsaved changes; an operation key
     * reports that operation's success.
     */
    public static void showMessage(IFormView view, String key) {
        if ("dataChanged".equals(key)) {
            view.showTipNotification(ResManager.loadKDString("数据已修改，请先暂存。", "IncomeConstants_0", BUNDLE));
        } else if ("saveincomeinfo".equals(key)) {
            view.showSuccessNotification(ResManager.loadKDString("暂存成功。", "IncomeConstants_1", BUNDLE));
        } else if ("firmcommit".equals(key)) {
            view.showSuccessNotification(ResManager.loadKDString("确认提交成功。", "IncomeConstants_2", BUNDLE));
        } else if ("issued".equals(key)) {
            view.showSuccessNotification(ResManager.loadKDString("开具成功。", "IncomeConstants_3", BUNDLE));
        } else if ("downcustomatt".equals(key)) {
            view.showSuccessNotification(ResManager.loadKDString("下载成功。", "IncomeConstants_4", BUNDLE));
        } else if ("resign".equals(key)) {
            view.showSuccessNotification(ResManager.loadKDString("离职操作成功。", "IncomeConstants_5", BUNDLE));
        } else {
            view.showSuccessNotification(ResManager.loadKDString("操作成功。", "IncomeConstants_6", BUNDLE));
        }
    }
}
