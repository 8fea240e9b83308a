// Stand-in for the host platform: the data model of a page.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDataModel {

    Object getValue(String name);

    /**
     * Sets a field; fires propertyChanged on the page's plug-ins unless between beginInit and endInit.
     */
    void setValue(String name, Object value);

    void beginInit();

    void endInit();

    /**
     * The page's data row.
     */
    DynamicObject getDataEntity();
}
