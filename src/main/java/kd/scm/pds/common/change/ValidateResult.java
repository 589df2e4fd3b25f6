/*
 * Outcome of a validation that may hold child results, one per validator, with its own message and
 * optional project and changed-component objects. The message is built from the children when any
 * has text, else from its own message.
 */
package kd.scm.pds.common.change;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class ValidateResult implements Serializable {

    private static final long serialVersionUID = 1L;
    private boolean isSuccess = true;
    /**
     * Each setMessage call appends, so repeated calls concatenate.
     */
    private StringBuilder messageSb = new StringBuilder();
    private DynamicObject projectObj;
    private DynamicObject chgCompObj;
    /**
     * Stays null until the first addResult, so getValidateResult can return null.
     */
    private List<ValidateResult> resultList;

    public boolean isSuccess() {
        return isSuccess;
    }

    public void setSuccess(boolean isSuccess) {
        this.isSuccess = isSuccess;
    }

    /**
     * Non-empty child messages are joined with newlines, and the own message is ignored if any
     * exists. Example: children with a, an empty message and b give a, a newline, then b; with no
     * child text the own message is returned.
     */
    public String getMessage() {
        StringBuilder msg = new StringBuilder();
        if (null != resultList) {
            for (ValidateResult result : resultList) {
                if (StringUtils.isNotEmpty(result.getMessage())) {
                    if (msg.length() == 0) {
                        msg.append(result.getMessage());
                    } else {
                        msg.append('\n');
                        msg.append(result.getMessage());
                    }
                }
            }
        }
        if (StringUtils.isNotEmpty(msg)) {
            return msg.toString();
        }
        return messageSb.toString();
    }

    public void setMessage(String message) {
        messageSb.append(message);
    }

    public void addResult(ValidateResult result) {
        if (null == resultList) {
            resultList = new ArrayList<>();
        }
        resultList.add(result);
    }

    /**
     * @return 装有具体校验结果的列表
     */
    public List<ValidateResult> getValidateResult() {
        return resultList;
    }

    public DynamicObject getProjectObj() {
        return projectObj;
    }

    public void setProjectObj(DynamicObject projectObj) {
        this.projectObj = projectObj;
    }

    public DynamicObject getChgCompObj() {
        return chgCompObj;
    }

    public void setChgCompObj(DynamicObject chgCompObj) {
        this.chgCompObj = chgCompObj;
    }
}
