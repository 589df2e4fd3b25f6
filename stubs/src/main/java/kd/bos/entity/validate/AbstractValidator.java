// Stand-in for the host platform: validator base; a run calls initialize(...) then validate() and reads getValidateResult().
package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    protected ValidateContext validateContext = new ValidateContext(null, null, null);
    private ValidateResult validateResult = new ValidateResult();

    public void initialize(ValidateContext context, ExtendedDataEntity[] dataEntities) {
        this.validateContext = context;
        this.dataEntities = dataEntities;
        this.validateResult = new ValidateResult();
    }

    public abstract void validate();

    public String getEntityKey() {
        return validateContext.getEntityKey();
    }

    public String getOperateKey() {
        return validateContext.getOperateKey();
    }

    public OperateOption getOption() {
        return validateContext.getOption();
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        Object pk = dataEntity == null || dataEntity.getDataEntity() == null ? null : dataEntity.getDataEntity().getPkValue();
        int index = dataEntity == null ? -1 : dataEntity.getDataEntityIndex();
        int row = dataEntity == null ? -1 : dataEntity.getRowIndex();
        validateResult.addErrorInfo(new ValidationErrorInfo(pk, index, row, message, level));
    }
}
