// Stand-in for the host platform: the data model of a page.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public interface IDataModel {

    Object getValue(String name);

    /**
     * Sets a field; fires propertyChanged on the page's plug-ins unless between beginInit and endInit.
     */
    void setValue(String name, Object value);

    void beginInit();

    void endInit();

    /**
     * A field of the entry row with that index.
     */
    Object getValue(String name, int rowIndex);

    void setValue(String name, Object value, int rowIndex);

    IDataEntityProperty getProperty(String name);

    /**
     * The page's data row.
     */
    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    void setDataChanged(boolean dataChanged);

    /**
     * Whether the page's data changed since it was loaded or marked.
     */
    boolean getDataChanged();

    DynamicObjectCollection getEntryEntity(String entryName);

    /**
     * The row of the entry at that index.
     */
    DynamicObject getEntryRowEntity(String entryKey, int row);

    /**
     * Removes all rows of the entry.
     */
    void deleteEntryData(String entryName);
}
