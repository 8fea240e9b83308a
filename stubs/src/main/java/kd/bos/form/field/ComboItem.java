// Stand-in for the host platform: one choice of a combo.
package kd.bos.form.field;

public class ComboItem {

    private final String value;

    public ComboItem(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
