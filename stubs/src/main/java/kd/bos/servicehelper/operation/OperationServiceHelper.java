// Stand-in for the host platform: runs an operation on stored rows of an entity. A row that
// exists succeeds (its "lastoperation" records the operation); a missing one fails with a message.
// Rows handed over as data are saved with the values they hold; "lastoption" records the option.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    /**
     * The stored rows of those ids, as they are: only the operation is recorded on them.
     */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
        DynamicObject[] rows = new DynamicObject[pks.length];
        for (int i = 0; i < pks.length; i++) {
            rows[i] = new DynamicObject(entityNumber);
            rows[i].set("id", pks[i]);
        }
        return executeOperate(operationKey, entityNumber, rows, option);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
                                                 OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), entityNumber);
            if (stored == null) {
                result.getAllErrorInfo().add(operationKey + ": " + entityNumber + " " + dataEntity.getPkValue() + " does not exist.");
            } else {
                DynamicObject row = dataEntity.copy();
                row.set("id", stored.getPkValue());
                row.set("lastoperation", operationKey);
                row.set("lastoption", option);
                SaveServiceHelper.save(new DynamicObject[]{row});
                result.getSuccessPkIds().add(dataEntity.getPkValue());
            }
        }
        result.setSuccess(result.getAllErrorInfo().isEmpty());
        if (result.isSuccess()) {
            result.setMessage(operationKey + "：" + dataEntities.length + "条成功");
        }
        return result;
    }
}
