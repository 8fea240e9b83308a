// Stand-in for the host platform: a click on a link cell of a list (or of an entry row).
package kd.bos.form.events;

public class HyperLinkClickEvent {

    private final String fieldName;
    private int rowIndex;

    public HyperLinkClickEvent(String fieldName) {
        this.fieldName = fieldName;
    }

    public HyperLinkClickEvent(String fieldName, int rowIndex) {
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public String getFieldName() {
        return fieldName;
    }
}
