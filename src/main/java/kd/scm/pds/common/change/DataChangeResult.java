/*
 * Combines a validation result and a handling result into one outcome that succeeds only when both
 * do.
 */
package kd.scm.pds.common.change;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class DataChangeResult {

    /**
     * Both parts start as fresh successful results, so a part that is never set cannot cause
     * failure.
     */
    private ValidateResult validateResult = new ValidateResult();
    private HandleResult handleResult = new HandleResult();

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    public void setValidateResult(ValidateResult validateResult) {
        this.validateResult = validateResult;
    }

    public HandleResult getHandleResult() {
        return handleResult;
    }

    public void setHandleResult(HandleResult handleResult) {
        this.handleResult = handleResult;
    }

    public boolean isSuccess() {
        if (validateResult.isSuccess() && handleResult.isSuccess()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * When both parts failed, the handling message wins because it is assigned last; when both
     * succeeded, the result is an empty string.
     */
    public String getMessage() {
        String message = "";
        if (!validateResult.isSuccess()) {
            message = validateResult.getMessage();
        }
        if (!handleResult.isSuccess()) {
            message = handleResult.getMessage();
        }

        return message;
    }

}
