package kd.ssc.hstc.business.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The manual check points of a task: those configured per bill type and task type
 * (task_articheckpoint: name, billtype, tasktype) and those a handler ticked on a task
 * (task_articheckpointrecord: taskid, articheckpointid, articheckpointname, articheckpointselected).
 * On the task pages they are the rows of entry "entryentity", row "0" ticking all.
 */
public class ArtiCheckPointService {

    private static final String RECORD = "task_articheckpointrecord";
    private static final String RECORD_FIELDS = "articheckpointid,articheckpointname,articheckpointselected";

    private static final ArtiCheckPointService INSTANCE = new ArtiCheckPointService();

    public static ArtiCheckPointService getInstance() {
        return INSTANCE;
    }

    /**
     * The check points saved for the task; empty when none.
     */
    public DynamicObjectCollection queryArticheckpointrecordByTaskid(Long taskId) {
        return QueryServiceHelper.query(RECORD, RECORD_FIELDS, new QFilter[]{new QFilter("taskid", "=", taskId)});
    }

    /**
     * The check points configured for the bill type and task type, unticked, for each bill; empty
     * when none are configured.
     */
    public Map<Long, DynamicObjectCollection> getArtiCheckPointByBillTypeId(Long billTypeId, Long taskTypeId,
                                                                          ArrayList<Long> billIds) {
        Map<Long, DynamicObjectCollection> result = new HashMap<>();
        DynamicObjectCollection checkPoints = QueryServiceHelper.query("task_articheckpoint", "id,name",
                new QFilter[]{new QFilter("billtype", "=", billTypeId), new QFilter("tasktype", "=", taskTypeId)});
        if (checkPoints.isEmpty()) {
            return result;
        }
        for (Long billId : billIds) {
            DynamicObjectCollection records = new DynamicObjectCollection(new ArrayList<>());
            for (DynamicObject checkPoint : checkPoints) {
                DynamicObject record = new DynamicObject(RECORD);
                record.set("articheckpointid", checkPoint.getLong("id"));
                record.set("articheckpointname", checkPoint.getString("name"));
                record.set("articheckpointselected", Boolean.FALSE);
                records.add(record);
            }
            result.put(billId, records);
        }
        return result;
    }

    /**
     * Whether every check point row (all but the select-all row "0") is ticked.
     */
    public static Boolean isArtiCheckPointSelected(DynamicObject[] entryRows) {
        return Arrays.stream(entryRows).filter(row -> !"0".equals(row.getString("articheckpointid")))
                .allMatch(row -> row.getBoolean("checkboxfield"));
    }

    /**
     * Whether every check point of the page is ticked; otherwise a tip asks for them.
     */
    public static boolean isArtiCheckPointSelected(IFormView view, IDataModel model) {
        if (isArtiCheckPointSelected(model.getEntryEntity("entryentity").toArray(new DynamicObject[0]))) {
            return true;
        }
        view.showTipNotification(ResManager.loadKDString("请勾选所有人工检查点。", "ArtiCheckPointService_0",
                "ssc-hstc-formplugin"));
        return false;
    }

    /**
     * Saves the page's check point rows as the records of each task given (missing tasks are
     * skipped), replacing the task's earlier records. The operation key and the task-list flag do
     * not change what is saved.
     */
    public void saveTaskArtiCheckPoint(IDataModel model, DynamicObject[] tasks, boolean isFromTaskList, String key) {
        for (DynamicObject task : tasks) {
            if (task == null) {
                continue;
            }
            Object taskId = task.get("id");
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(RECORD),
                    QueryServiceHelper.queryPrimaryKeys(RECORD, new QFilter[]{new QFilter("taskid", "=", taskId)}, null, -1).toArray());
            List<DynamicObject> records = new ArrayList<>();
            for (DynamicObject row : model.getEntryEntity("entryentity")) {
                if ("0".equals(row.getString("articheckpointid"))) {
                    continue;
                }
                DynamicObject record = new DynamicObject(RECORD);
                record.set("taskid", taskId);
                record.set("articheckpointid", row.getLong("articheckpointid"));
                record.set("articheckpointname", row.getString("articheckpointname"));
                record.set("articheckpointselected", row.getBoolean("checkboxfield"));
                records.add(record);
            }
            SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        }
    }
}
