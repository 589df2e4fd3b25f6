// Stand-in for the host platform: outcome of an operation (success state, ids that succeeded, messages).
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> errorInfos = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void addErrorInfo(IOperateInfo info) {
        errorInfos.add(info);
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errorInfos;
    }

    @Override
    public String toString() {
        return "OperationResult[success=" + success + ", message=" + message + ", successPkIds=" + successPkIds
                + ", errors=" + errorInfos + "]";
    }
}
