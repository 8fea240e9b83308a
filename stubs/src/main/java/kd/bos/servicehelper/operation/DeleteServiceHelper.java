// Stand-in for the host platform: deletes rows of the in-memory store by primary key.
package kd.bos.servicehelper.operation;

import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.DataStore;

public final class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    public static void delete(MainEntityType entityType, Object[] pks) {
        DataStore.delete(entityType.getName(), pks);
    }
}
