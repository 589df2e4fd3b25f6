/*
 * Runs the detail-generation step of the open-control flow by building and saving control detail
 * records, then sending messages. process always calls createDetail before sendMessage, and
 * sendMessage does nothing unless an implementer overrides it. The default createDetail checks the
 * Apt, Tec and Biz scheme objects on the context, tagged "1", "2" and "3". For each one present,
 * the abstract per-scheme overload appends records to one shared list, and the list is saved in a
 * single call.
 */
package kd.scm.pds.common.opencontrol.create;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pds.common.opencontrol.IPdsOpenControlHandler;
import kd.scm.pds.common.opencontrol.PdsOpenControlContext;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.sdk.annotation.SdkPublic;

/**
 * 生成控制明细处理器
 */
@SdkPublic
public interface IPdsControlDetailCreater extends IPdsOpenControlHandler {

	@Override
	default void process(PdsOpenControlContext context) {
		createDetail(context);
		sendMessage(context);
	}

	/**
	 * 发送消息 子类选择实现，默认空实现
	 * 
	 * @param context
	 */
	public default void sendMessage(PdsOpenControlContext context) {
	}

	/**
	 * 生成详情
	 * 
	 * @param context
	 */
	default void createDetail(PdsOpenControlContext context) {
		// One list gathers the records of every scheme. When all three scheme objects are null, an
		// empty list is still passed to saveDynamicObjects.
		List<DynamicObject> objList = new ArrayList<>(16);
		if (null != context.getAptSchemeObj()) {
			createDetail(context, "1", context.getAptSchemeObj(), objList);
		}
		if (null != context.getTecSchemeObj()) {
			createDetail(context, "2", context.getTecSchemeObj(), objList);
		}
		if (null != context.getBizSchemeObj()) {
			createDetail(context, "3", context.getBizSchemeObj(), objList);
		}

		// 保存明细
		PdsCommonUtils.saveDynamicObjects(objList);
	}

	/**
	 * 执行创建每个方案明细
	 * 
	 * @param context
	 * @param schemeType
	 * @param schemeObj
	 * @param objList
	 */
	void createDetail(PdsOpenControlContext context, String schemeType, DynamicObject schemeObj,
			List<DynamicObject> objList);

}
