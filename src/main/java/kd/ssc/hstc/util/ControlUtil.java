package kd.ssc.hstc.util;

import kd.bos.form.IFormView;
import kd.bos.form.control.Label;

/**
 * Helpers for the controls of a page.
 */
public class ControlUtil {

    private ControlUtil() {
    }

    /**
     * Shows the text in the label with that key.
     */
    public static void setLabelText(IFormView view, String labelKey, String text) {
        Label label = view.getControl(labelKey);
        label.setText(text);
    }
}
