/*
 * Runs the configurable sourcing validators on each bill of an operation and turns their results
 * into platform validation messages. validate picks one of two paths with isOpenList. When the
 * option marks a list call, the bills are loaded again by id through reLoadBillObjs. Otherwise
 * each data entity's own bill is checked directly. Both paths send the bill to
 * SrcCommonValidatorHelper.validate and parse the "level_text" strings it returns.
 */
package kd.scm.pds.common.validator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class SrcCommonValidator extends AbstractValidator {

	public void validate() {
		if (isOpenList()) {
			DynamicObject[] billObjs = reLoadBillObjs();
			// 将bill对象的id与ExtendedDataEntity对象一一对应
			Map<Long, ExtendedDataEntity> billIdExtDataEntityMap = new HashMap<>(billObjs.length);
			// The reloaded array need not follow the order of dataEntities, so results are sent
			// back to their entity by bill id rather than by index.
			for (ExtendedDataEntity dataEntity : dataEntities) {
				billIdExtDataEntityMap.put(dataEntity.getDataEntity().getLong("id"), dataEntity);
			}

			for (int index = 0; index < billObjs.length; index++) {
				// 获取单据
				DynamicObject billObj = billObjs[index];
				// 验证返回的消息格式： 错误级别_提示信息
				List<String> messageList = SrcCommonValidatorHelper.validate(billObj, getEntityKey(), getOperateKey(),
						getOption(), null);
				if (null != messageList && messageList.size() > 0) {
					for (String message : messageList) {
						// Example: "2_Price missing" splits to level "2", and substring(2) keeps
						// "Price missing". The substring always drops exactly two characters, so
						// it matches the prefix only when the level is one character long.
						String[] messages = message.split("\\_");
						addMessage(billIdExtDataEntityMap.get(billObj.getLong("id")),
								message.substring(2, message.length()),
								ErrorLevel.valueOf(PdsCommonUtils.object2Integer(messages[0])));
					}
				}
			}
		} else {
			for (ExtendedDataEntity dataEntity : dataEntities) {
				// 获取单据
				DynamicObject billObj = dataEntity.getDataEntity();
				// 验证返回的消息格式： 错误级别_提示信息
				List<String> messageList = SrcCommonValidatorHelper.validate(billObj, getEntityKey(), getOperateKey(),
						getOption(), null);
				if (null != messageList && messageList.size() > 0) {
					for (String message : messageList) {
						String[] messages = message.split("\\_");
						// Same parsing as the list path, but the message goes to the entity whose
						// bill was checked.
						addMessage(dataEntity, message.substring(2, message.length()),
								ErrorLevel.valueOf(PdsCommonUtils.object2Integer(messages[0])));
					}
				}
			}
		}
	}

	private DynamicObject[] reLoadBillObjs() {
		DynamicObject[] billObjs = new DynamicObject[dataEntities.length];
		int index = 0;
		for(ExtendedDataEntity dataEntity : dataEntities) {
			billObjs[index++] = dataEntity.getDataEntity();
		}
		Set<Long> idSet = Arrays.asList(billObjs).stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
		// The entity type of the first bill is used for every id, so at least one data entity is
		// expected here.
		return PdsCommonUtils.loadBillObjsByIdSet(billObjs[0].getDataEntityType().getName(), idSet);
	}

	private boolean isOpenList() {
		OperateOption option = validateContext.getOption();
		// True only when an option exists and its "modeltypeforwf" variable equals "list". A
		// missing option or variable selects the per-entity path.
		if (null != option && null != option.getVariableValue("modeltypeforwf", null)) {
			if (!"list".equals(option.getVariableValue("modeltypeforwf"))) {
				return false;
			}
			return true;
		} else {
			return false;
		}
	}
}
