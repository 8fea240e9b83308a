// Stand-in for the host platform: one choice of a combo.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {

    private String value;

    public ComboItem() {
    }

    public ComboItem(String value) {
        this.value = value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * The stand-in's combos are read by value, so the caption is not kept.
     */
    public void setCaption(LocaleString caption) {
    }

    public String getValue() {
        return value;
    }
}
