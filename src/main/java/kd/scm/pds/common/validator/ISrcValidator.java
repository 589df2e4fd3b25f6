/*
 * Contract for validators over SrcValidatorData: validate marks the data unsuccessful on failure.
 * The defaults supply an empty set of properties to prepare, and getUnSuccedResult sets the
 * failure flag and message on the same object and returns it.
 */
package kd.scm.pds.common.validator;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface ISrcValidator extends Serializable {

    /**
     * 业务校验属性定义API名
     */
    default Set<String> getOnPreparePropertys() {
        return Collections.emptySet();
    }

    /**
     * 校验API，若校验不成功，参数validatorData的setSucced(false)
     * 
     * @param validatorData 校验数据
     */
    public void validate(SrcValidatorData validatorData);

    /**
     * 获取默认的校验不成功的返回数据
     * 
     * @param validatorData 校验数据
     * @param message 不成功的消息
     * @return 校验数据
     */
    default SrcValidatorData getUnSuccedResult(SrcValidatorData validatorData, String message) {
        validatorData.setSucced(false);
        validatorData.setMessage(message);
        return validatorData;
    }
}
