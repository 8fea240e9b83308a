// Stand-in for the host platform: the type of a data row and its properties.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectType {

    private final List<IDataEntityProperty> properties;

    public DynamicObjectType(Set<String> propertyNames) {
        this.properties = propertyNames.stream().map(p -> (IDataEntityProperty) () -> p).collect(Collectors.toList());
    }

    public List<IDataEntityProperty> getProperties() {
        return properties;
    }
}
