// Stand-in for the host platform: one choice of a combo's metadata (its name is its value).
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class ValueMapItem {

    private final String value;

    public ValueMapItem(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public LocaleString getName() {
        return new LocaleString(value);
    }

    public boolean isItemVisible() {
        return true;
    }
}
