// Stand-in for the host platform: what a validator runs for (entity, operation, option).
package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;

public class ValidateContext {

    private final String entityKey;
    private final String operateKey;
    private final OperateOption option;

    public ValidateContext(String entityKey, String operateKey, OperateOption option) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.option = option == null ? OperateOption.create() : option;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }
}
