// Stand-in for the host platform: form metadata, from the bos_formmeta rows of the store (id,
// number, modeltype, bizappid).
package kd.bos.metadata.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class MetadataDao {

    private MetadataDao() {
    }

    /**
     * The id of the form with that number, or null.
     */
    public static String getIdByNumber(String number, MetaCategory category) {
        DynamicObject meta = QueryServiceHelper.queryOne("bos_formmeta", "id",
                new QFilter[]{new QFilter("number", "=", number)});
        return meta == null ? null : meta.getString("id");
    }

    /**
     * The metadata of the form with that id, or null.
     */
    public static FormMetadata readRuntimeMeta(String id, MetaCategory category) {
        DynamicObject meta = id == null ? null : QueryServiceHelper.queryOne("bos_formmeta", "modeltype,bizappid",
                new QFilter[]{new QFilter("id", "=", id)});
        return meta == null ? null : new FormMetadata(meta.getString("modeltype"), meta.getString("bizappid"));
    }
}
