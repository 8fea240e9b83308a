/*
 * Supplies the localized tip texts shown when a quit task's state does not allow submitting it or
 * issuing a quit certificate.
 */
package kd.ssc.hstc.formplugin.web.htm.common;

import kd.bos.dataentity.resource.ResManager;

public class QuitOpKDString {
    /**
     * Instantiation is refused, so the class is used only through its static methods.
     */
    private QuitOpKDString() {
        throw new IllegalStateException("Utility class");
    }

    public static String process() {
        return ResManager.loadKDString("只有待处理状态的任务才可以操作提交。", "QuitOpKDString_0", "ssc-hstc-formplugin", new Object[0]);
    }

    public static String processForCertify() {
        return ResManager.loadKDString("只有待处理状态的任务才可以开具离职证明。", "QuitOpKDString_1", "ssc-hstc-formplugin", new Object[0]);
    }

    public static String terminatedForCertify() {
        return ResManager.loadKDString("已终止状态的任务不允许操作开具离职证明。", "QuitOpKDString_2", "ssc-hstc-formplugin", new Object[0]);
    }
}
