// Stand-in for the host platform: event after a form operation ran (source = the operate, with its result).
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.AbstractOperate;

public class AfterDoOperationEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String operateKey;
    /**
     * Stored without a getter here, unlike the platform class, which offers getOperationResult.
     */
    private final OperationResult operationResult;

    public AfterDoOperationEventArgs(AbstractOperate operate, String operateKey, OperationResult operationResult) {
        super(operate);
        this.operateKey = operateKey;
        this.operationResult = operationResult;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
