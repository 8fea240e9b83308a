// Merge scaffold, not a stand-in: the members of the first commit's
// src/main/java/kd/ssc/hstc/formplugin/web/helper/TaskApproveFormHelper.java that TaskGptPlugin
// calls, copied unchanged, so that TaskGptPlugin compiles before the approval-page issue brings
// that file into the build. Delete this directory and its line in pom.xml then. (It lies outside
// its package folder so that the compiler's exclude of the real file does not drop it.)
package kd.ssc.hstc.formplugin.web.helper;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.ssc.hstc.util.ObjectUtils;

public class TaskApproveFormHelper {

    public static String getCustomParam(IFormView view, String paramKey) {
        return getCustomParam(view, paramKey, String.class);
    }

    public static <T> T getCustomParam(IFormView view, String paramKey, Class<T> clazz) {
        FormShowParameter formShowParameter = view.getFormShowParameter();
        Object paramValue = formShowParameter.getCustomParam(paramKey);
        if (clazz == String.class) {
            paramValue = ObjectUtils.getStringValOfObject(paramValue);
        } else if (clazz == Long.class) {
            paramValue = ObjectUtils.getLongValOfObject(paramValue);
        } else if (clazz == Boolean.class) {
            paramValue = ObjectUtils.getBooleanValOfObject(paramValue);
        } else if (clazz == Integer.class) {
            paramValue = ObjectUtils.getIntValOfObject(paramValue);
        }
        return (T) paramValue;
    }
}
