// Stand-in for the platform class kd.bos.servicehelper.operation.OperationServiceHelper.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Store;

/**
 * Runs an operation. The operations called here face the bank and leave the store as it is: one succeeds
 * when each id is a record of the entity (of any entity when the data holds none of the entity).
 */
public final class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String opKey, String entity, Object[] ids, OperateOption option) {
        for (Object id : ids) {
            if (!exists(entity, id)) {
                return new OperationResult(false, opKey + ": no record " + id);
            }
        }
        return new OperationResult(true, null);
    }

    private static boolean exists(String entity, Object id) {
        if (!Store.records(entity).isEmpty()) {
            return Store.find(entity, id) != null;
        }
        for (String other : Store.entities()) {
            if (Store.find(other, id) != null) {
                return true;
            }
        }
        return false;
    }
}
