// Stand-in for the host platform: one choice of a list column's compare combo or of a combo field
// (without a name of its own, its name is its value).
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class ValueMapItem {

    private final String value;
    private LocaleString name;

    public ValueMapItem(String value) {
        this.value = value;
    }

    public ValueMapItem(String value, LocaleString name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public LocaleString getName() {
        return name != null ? name : new LocaleString(value);
    }

    public boolean isItemVisible() {
        return true;
    }
}
