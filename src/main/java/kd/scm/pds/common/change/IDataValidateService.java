/*
 * Contract for a validation plugin run by the validation factory. Default helpers cache project
 * and component data in the event's params map, keyed by entity name or component key, so
 * validators sharing one event load each object once. getUnSuccedResult marks a result failed and
 * adds a message.
 */
package kd.scm.pds.common.change;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.util.TemplateUtil;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface IDataValidateService extends Serializable {

    /**
     * 校验方法
     *
     * @param validateEvent 传参对象
     * @return
     */
    ValidateResult validate(ValidateEvent validateEvent);

    /**
     * 获取项目对象
     *
     * @param validateEvent
     * @return
     */
    default DynamicObject getProjectObj(ValidateEvent validateEvent, String entityName) {
        // A cached entry is returned as is; only a missing key or a null entry causes a load.
        Object obj = validateEvent.getParams().get(entityName);
        if (null != obj) {
            return (DynamicObject) obj;
        }
        long projectId = validateEvent.getObj().getLong("project.id");
        DynamicObject projectObj = BusinessDataServiceHelper.loadSingle(projectId, entityName);
        validateEvent.getParams().put(entityName, projectObj);
        return projectObj;
    }

    /**
     * 获取组件数据对象
     *
     * @param validateEvent
     * @param compKey
     * @return
     */
    default DynamicObject getCompObj(ValidateEvent validateEvent, String compKey) {
        Object obj = validateEvent.getParams().get(compKey);
        if (null != obj) {
            return (DynamicObject) obj;
        }
        // Component data is looked up by the event object's id and the component key, then cached
        // under that key.
        DynamicObject compObj = TemplateUtil.getComponentData(validateEvent.getObj().getString("id"), compKey);
        validateEvent.getParams().put(compKey, compObj);
        return compObj;
    }

    /**
     * 获取不成功结果
     *
     * @param result
     * @param message
     * @return
     */
    default ValidateResult getUnSuccedResult(ValidateResult result, String message) {
        // The message is appended to any existing text rather than replacing it.
        result.setSuccess(false);
        result.setMessage(message);
        return result;
    }

}
