// Stand-in for the host platform: runs an operation on rows of an entity in the store; it succeeds
// for each id that exists and fails with a message for one that does not.
package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids,
                                                 OperateOption option) {
        List<Object> found = QueryServiceHelper.queryPrimaryKeys(entityNumber,
                new QFilter[]{new QFilter("id", "in", ids)}, "", -1);
        OperationResult result = new OperationResult();
        for (Object id : ids) {
            if (found.stream().anyMatch(f -> String.valueOf(f).equals(String.valueOf(id)))) {
                result.getSuccessPkIds().add(id);
            } else {
                result.getAllErrorInfo().add(operationKey + ": " + entityNumber + " " + id + " does not exist.");
            }
        }
        result.setSuccess(result.getAllErrorInfo().isEmpty());
        return result;
    }
}
