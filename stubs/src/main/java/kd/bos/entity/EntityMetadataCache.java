// Stand-in for the host platform: the entity metadata cache, read from the registry file
// entities.properties ("<entity>.alias=<table>", "<entity>.name=<display name>") on the class path.
package kd.bos.entity;

import java.util.Properties;

import kd.bos.mvc.Registry;

public final class EntityMetadataCache {

    static final Properties REGISTRY = Registry.load("entities.properties");

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityNumber) {
        return new MainEntityType(entityNumber, REGISTRY.getProperty(entityNumber + ".alias"),
                REGISTRY.getProperty(entityNumber + ".name", entityNumber));
    }
}
