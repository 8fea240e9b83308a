// Stand-in for the host platform: the metadata of an entity (its number and table alias).
package kd.bos.entity;

public class MainEntityType {

    private final String name;
    private final String alias;

    public MainEntityType(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }
}
