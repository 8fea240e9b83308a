// Stand-in for the host platform: a column of a list's filter panel.
package kd.bos.filter;

public class FilterColumn {

    private final String fieldName;

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    /**
     * The stand-in list filters by the plug-ins' filters only, so the default is not kept.
     */
    public void setDefaultValue(String defaultValue) {
    }
}
