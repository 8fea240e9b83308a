package kd.ssc.hstc.common;

import kd.bos.form.IFormView;
import kd.bos.util.StringUtils;

/**
 * How the result of a business application's operation call is shown ("showtype"): a form to
 * open, or its message as a success, tip or error notification.
 */
public enum CallOpShowTypeEnum {
    SHOW_FORM("1"), SHOW_SUCCESS("2"), SHOW_TIP("3"), SHOW_ERROR("4");

    private final String value;

    CallOpShowTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Shows the message as the show type says; a plain message for a type that is not a
     * notification, nothing for no message.
     */
    public static void showMsg(IFormView view, String showType, String msg) {
        if (StringUtils.isEmpty(msg)) {
            return;
        }
        if (SHOW_SUCCESS.value.equals(showType)) {
            view.showSuccessNotification(msg);
        } else if (SHOW_TIP.value.equals(showType)) {
            view.showTipNotification(msg);
        } else if (SHOW_ERROR.value.equals(showType)) {
            view.showErrorNotification(msg);
        } else {
            view.showMessage(msg);
        }
    }
}
