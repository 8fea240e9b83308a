// Stand-in for the host platform: the metadata of an entity (number, table alias, display name, combo fields).
package kd.bos.entity;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.ComboProp;

public class MainEntityType {

    private final String name;
    private final String alias;
    private final String displayName;

    public MainEntityType(String name, String alias, String displayName) {
        this.name = name;
        this.alias = alias;
        this.displayName = displayName;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public LocaleString getDisplayName() {
        return new LocaleString(displayName);
    }

    /**
     * The combo field of that name with its items from entities.properties
     * ("<entity>.<combo>.<item value>=<item text>"); null when it has no items.
     */
    public IDataEntityProperty getProperty(String propertyName) {
        String prefix = name + "." + propertyName + ".";
        List<ValueMapItem> items = EntityMetadataCache.REGISTRY.stringPropertyNames().stream().filter(k -> k.startsWith(prefix)).sorted()
                .map(k -> new ValueMapItem(k.substring(prefix.length()), new LocaleString(EntityMetadataCache.REGISTRY.getProperty(k))))
                .collect(Collectors.toList());
        return items.isEmpty() ? null : new ComboProp(propertyName, items);
    }
}
