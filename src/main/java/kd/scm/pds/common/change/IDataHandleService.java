/*
 * Contract for a data-handling plugin run by the handling factory. Its default helpers load
 * project or component data once and cache it in the event's params map, so handlers sharing one
 * event reuse the same object.
 */
package kd.scm.pds.common.change;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.util.TemplateUtil;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface IDataHandleService extends Serializable {

	/**
	 * 数据处理接口服务
	 * @param handleEvent
	 * @return
	 */
	HandleResult handle(HandleEvent handleEvent);

	default void handleLog(HandleEvent handleEvent) {}

	/**
	 * 获取项目对象
	 * @param handleEvent
	 * @return
	 */
	default DynamicObject getProjectObj(HandleEvent handleEvent,String entityName) {
		Object obj = handleEvent.getParams().get(entityName);
		if (null != obj) {
			return (DynamicObject) obj;
		}
		// On a cache miss the project id comes from the event object's project reference. The
		// loaded object is stored under the entity name; a null result is stored too, and a null
		// entry is loaded again on the next call.
		long projectId = handleEvent.getObj().getLong("project.id");
		DynamicObject projectObj = BusinessDataServiceHelper.loadSingle(projectId, entityName);
		handleEvent.getParams().put(entityName, projectObj);
		return projectObj;
	}

	/**
	 * 获取组件数据对象
	 * @param handleEvent
	 * @param compKey
	 * @return
	 */
	default DynamicObject getCompObj(HandleEvent handleEvent, String compKey) {
		Object obj = handleEvent.getParams().get(compKey);
		if (null != obj) {
			return (DynamicObject) obj;
		}
		String billId = handleEvent.getObj().getString("id");
		DynamicObject compObj = TemplateUtil.getComponentData(billId, compKey);
		handleEvent.getParams().put(compKey, compObj);
		return compObj;
	}
}
