// Stand-in for the host platform: the operation a view runs for invokeOperation (work done by the view, see FormView).
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.form.FormView;

public class FormOperate extends AbstractOperate {
    public FormOperate(String operateKey, FormView view, OperateOption option) {
        super(operateKey, view, option);
    }

    @Override
    public OperationResult invokeOperation() {
        return ((FormView) getView()).doOperation(getOperateKey(), getOption());
    }
}
