// Stand-in for the host platform: the metadata of a toolbar item, from which the item is made.
package kd.bos.metadata.form.control;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class BarItemAp {

    private String key;
    private LocaleString name;
    private String operationKey;
    private boolean hidden;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * The item as a page control: key, caption, operation and visibility.
     */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new HashMap<>();
        control.put("key", key);
        control.put("text", name == null ? null : name.getLocaleValue());
        control.put("operationKey", operationKey);
        control.put("visible", !hidden);
        return control;
    }
}
