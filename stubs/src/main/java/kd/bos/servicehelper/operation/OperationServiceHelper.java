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

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
        OperationResult result = new OperationResult();
        for (Object pk : pks) {
            DynamicObject row = BusinessDataServiceHelper.loadSingle(pk, entityNumber);
            if (row == null) {
                result.getAllErrorInfo().add(operationKey + ": " + entityNumber + " " + pk + " does not exist.");
            } else {
                row.set("lastoperation", operationKey);
                row.set("lastoption", option);
                SaveServiceHelper.save(new DynamicObject[]{row});
                result.getSuccessPkIds().add(pk);
            }
        }
        result.setSuccess(result.getAllErrorInfo().isEmpty());
        if (result.isSuccess()) {
            result.setMessage(operationKey + "：" + pks.length + "条成功");
        }
        return result;
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
                                                 OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject dataEntity : dataEntities) {
            if (BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), entityNumber) == null) {
                result.getAllErrorInfo().add(operationKey + ": " + entityNumber + " " + dataEntity.getPkValue() + " does not exist.");
            } else {
                DynamicObject row = dataEntity.copy();
                row.set("lastoperation", operationKey);
                row.set("lastoption", option);
                SaveServiceHelper.save(new DynamicObject[]{row});
                result.getSuccessPkIds().add(row.getPkValue());
            }
        }
        result.setSuccess(result.getAllErrorInfo().isEmpty());
        if (result.isSuccess()) {
            result.setMessage(operationKey + "：" + dataEntities.length + "条成功");
        }
        return result;
    }
}
