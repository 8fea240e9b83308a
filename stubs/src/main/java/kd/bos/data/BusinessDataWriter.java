// Stand-in for the host platform: deletes rows of the in-memory store.
package kd.bos.data;

import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.DataStore;

public final class BusinessDataWriter {

    private BusinessDataWriter() {
    }

    public static void delete(MainEntityType type, Object[] pks) {
        DataStore.delete(type.getName(), pks);
    }
}
