// Stand-in for the host platform: which properties of a data row a serializer writes.
package kd.bos.dataentity.serialization;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectSerializationBinder {

    public DynamicObjectSerializationBinder(DynamicObjectType type) {
    }

    /**
     * The stand-in's rows hold stored fields only, so both settings write the same.
     */
    public void setOnlyDbProperty(boolean onlyDbProperty) {
    }
}
