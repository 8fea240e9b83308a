// Stand-in for the host platform: read-only queries over the in-memory store.
package kd.bos.servicehelper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        return DataStore.select(entityName, filters, orderBys, top).stream()
                .map(DynamicObject::getPkValue).collect(Collectors.toList());
    }
}
