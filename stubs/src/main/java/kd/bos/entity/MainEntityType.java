// Stand-in for the host platform: the metadata of an entity (number, table alias, display name).
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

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
}
