// Stand-in for the host platform: a form operation (key, option, view); the source of before/after operation events.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;

public abstract class AbstractOperate {
    private final String operateKey;
    private final IFormView view;
    private final OperateOption option;

    protected AbstractOperate(String operateKey, IFormView view, OperateOption option) {
        this.operateKey = operateKey;
        this.view = view;
        this.option = option == null ? OperateOption.create() : option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public IFormView getView() {
        return view;
    }

    public OperateOption getOption() {
        return option;
    }

    /** Does the operation's work and returns its result. */
    public abstract OperationResult invokeOperation();
}
