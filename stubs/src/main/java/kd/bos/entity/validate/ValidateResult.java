// Stand-in for the host platform: messages a validator recorded.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateResult {

    private final List<ValidationErrorInfo> allErrors = new ArrayList<>();

    public List<ValidationErrorInfo> getAllErrorInfo() {
        return allErrors;
    }

    public void addErrorInfo(ValidationErrorInfo info) {
        allErrors.add(info);
    }
}
