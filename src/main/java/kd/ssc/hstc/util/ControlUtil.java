package kd.ssc.hstc.util;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.metadata.form.control.BarItemAp;

/**
 * Builds and changes controls of the task pages.
 */
public class ControlUtil {

    private ControlUtil() {
    }

    /**
     * A toolbar item with that key and caption, running that operation ("" none), hidden or not.
     */
    public static BarItemAp genBarItemAp(String key, LocaleString name, String operationKey, boolean hidden) {
        BarItemAp barItemAp = new BarItemAp();
        barItemAp.setKey(key);
        barItemAp.setName(name);
        barItemAp.setOperationKey(operationKey);
        barItemAp.setHidden(hidden);
        return barItemAp;
    }

    /**
     * Shows the text in the label with that key.
     */
    public static void setLabelText(IFormView view, String labelKey, String text) {
        Label label = view.getControl(labelKey);
        label.setText(text);
    }
}
