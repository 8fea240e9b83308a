/*
 * Static accessors that return the localized user messages of the paper-sign operations. Each one
 * loads its text through ResManager.loadKDString with a Chinese default text, a resource key and
 * the ssc-hstc-formplugin project.
 */
package kd.ssc.hstc.formplugin.web.contract.papersign;

import kd.bos.dataentity.resource.ResManager;

/**
 * description: 国际化调用封装
 *
 */
public class PaperSignKDString {


    private PaperSignKDString() {
        // Throwing here blocks instantiation, also through reflection, so only the static methods
        // can be used.
        throw new IllegalStateException("Utility class");
    }

    /**
     * 只有待处理状态的任务才可以发起签署
     *
     * @return String
     */
    public static String process() {
        // The resource key and project name locate the translated text, and the Chinese string is
        // the default. The empty argument array means no placeholders are filled.
        return ResManager.loadKDString("只有待处理状态的任务才可以操作发起签署。", "PaperSignKDString_0",
                "ssc-hstc-formplugin", new Object[0]);
    }

    /**
     * 任务未找到
     *
     * @return String
     */
    public static String taskHisNotfound() {
        // This key is PaperSignKDString_8 rather than the next number, so keys cannot be derived
        // from method order.
        return ResManager.loadKDString("未找到该任务。", "PaperSignKDString_8",
                "ssc-hstc-formplugin", new Object[0]);
    }

    /**
     * 待处理状态的任务才可以终止签署
     *
     * @return String
     */
    public static String processForStop() {
        return ResManager.loadKDString("只有待处理状态的任务才可以操作终止签署。", "PaperSignKDString_1",
                "ssc-hstc-formplugin", new Object[0]);
    }

    /**
     * 选择一条数据
     *
     * @return String
     */
    public static String oneSize() {
        // The text tells the user that stopping works on one bill at a time.
        return ResManager.loadKDString("一次只能终止一条签署，请选择一条需要终止签署的单据。", "PaperSignKDString_2",
                "ssc-hstc-formplugin", new Object[0]);
    }

    /**
     * 只有待处理状态的任务才可以操作完成签署
     *
     * @return String
     */
    public static String processOfCheck() {
        return ResManager.loadKDString("只有待处理状态的任务才可以操作完成签署。", "PaperSignKDString_3",
                "ssc-hstc-formplugin", new Object[0]);
    }

    /**
     * 只有待处理状态的任务才可以操作确认归档
     *
     * @return String
     */
    public static String activityOfProcess() {
        return ResManager.loadKDString("只有待处理状态的任务才可以操作确认归档。", "PaperSignKDString_4",
                "ssc-hstc-formplugin", new Object[0]);
    }

    /**
     * 终止签署成功。
     *
     * @return String
     */
    public static String stopSignSuccess() {
        return ResManager.loadKDString("终止签署成功。", "PaperSignKDString_5",
                "ssc-hstc-formplugin", new Object[0]);
    }

    /**
     * 请选择要执行的数据。
     *
     * @return String
     */
    public static String emptyData() {
        return ResManager.loadKDString("请选择要执行的数据。", "PaperSignKDString_6",
                "ssc-hstc-formplugin", new Object[0]);
    }
}
