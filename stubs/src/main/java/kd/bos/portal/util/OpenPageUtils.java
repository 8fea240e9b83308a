// Stand-in for the host platform: opens the page of an app's menu node in a new main tab.
package kd.bos.portal.util;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public final class OpenPageUtils {

    private OpenPageUtils() {
    }

    @SuppressWarnings("unchecked")
    public static void openApp(String appNumber, String menuId, Map<String, Object> map, IFormView view) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId((String) map.get("formnumber"));
        parameter.setCaption((String) map.get("menuname"));
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        if (map.get("parameter") instanceof Map) {
            parameter.setCustomParams((Map<String, Object>) map.get("parameter"));
        }
        view.showForm(parameter);
    }
}
