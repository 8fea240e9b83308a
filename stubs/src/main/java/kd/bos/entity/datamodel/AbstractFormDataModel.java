// Stand-in for the host platform: the base of a page's data model, with its entry rows.
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {

    /**
     * Appends the setter's rows to the entry.
     */
    public abstract void batchCreateNewEntryRow(String entryKey, TableValueSetter valueSetter);
}
