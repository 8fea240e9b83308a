// Stand-in for the host platform: runs an operation on stored rows of an entity. A row that
// exists succeeds (its "lastoperation" records the operation); a missing one fails.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
        OperationResult result = new OperationResult();
        List<Object> missing = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject row = BusinessDataServiceHelper.loadSingle(pk, entityNumber);
            if (row == null) {
                missing.add(pk);
            } else {
                row.set("lastoperation", operationKey);
                SaveServiceHelper.save(new DynamicObject[]{row});
            }
        }
        result.setSuccess(missing.isEmpty());
        result.setMessage(missing.isEmpty() ? operationKey + "：" + pks.length + "条成功" : operationKey + "：数据不存在 " + missing);
        return result;
    }
}
