// Stand-in for the host platform: the base of page data models.
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel {

    /**
     * Adds entry rows with the setter's values.
     */
    public abstract void batchCreateNewEntryRow(String entryName, TableValueSetter valueSetter);
}
