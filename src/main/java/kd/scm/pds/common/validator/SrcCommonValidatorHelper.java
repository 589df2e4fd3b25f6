/*
 * Builds one shared SrcValidatorData for a bill and asks SrcValidatorFactory for the validator
 * configurations that match, in their configured order. It then runs each loaded ISrcValidator
 * against that data and collects each failure as a "level_text" string.
 */
package kd.scm.pds.common.validator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.sdk.annotation.SdkPublic;

/**
 * 寻源校验工具类
 */
@SdkPublic
public class SrcCommonValidatorHelper {

	public static List<String> validate(DynamicObject billObj, String entityKey, String operateKey, IFormView view) {
		// Form-view form of the call, which passes no operation option.
		return SrcCommonValidatorHelper.validate(billObj, entityKey, operateKey, null, view);
	}

	/**
	 * 执行单据对应的校验器
	 *
	 * @param billObj:       单据对象
	 * @param entityKey:     实体本地识别码
	 * @param operateKey:    操作主键
	 * @param option:        操作参数
	 * @param view:          视图
	 * @return 校验失败消息列表，格式为 错误级别_提示信息；无校验器时返回null
	 */
	public static List<String> validate(DynamicObject billObj, String entityKey, String operateKey, OperateOption option,
			IFormView view) {
		List<String> messageList = new ArrayList<>(8);
		SrcValidatorData validatorData = new SrcValidatorData();
		// 将单据对象放置在validatorData中
		validatorData.setBillObj(billObj);
		// 设置实体本地识别码
		validatorData.setBizObject(entityKey);
		// 操作值
		validatorData.setOperation(operateKey);
		// 视图
		validatorData.setView(view);
		// 操作参数
		validatorData.setOption(option);
		// 通过单据对象，实体本地编码，操作值，查询可执行的校验器列表
		List<SrcValidatorInstance> validatorList = SrcValidatorFactory.getInstance().getValidatorList(validatorData);
		// 若无校验器则不执行校验
		if (validatorList == null || validatorList.size() == 0) {
			// Null, not an empty list, means no validator is configured, so callers must check for
			// both.
			return null;
		} else {
			// 循环校验器列表
			for (int i = 0; i < validatorList.size(); i++) {
				// Null when the factory could not load or create the configured class. Such
				// entries are skipped.
				ISrcValidator validator = validatorList.get(i).getValidator();
				// 若校验器实现不为空
				if (null != validator) {
					// 重置校验信息
					validatorData.setSucced(true);
					// One data object is reused for every validator, so status and message are
					// reset here; without the reset, one validator's failure would carry into the
					// next.
					validatorData.setMessage("");
					// 设置校验器ID、名称及备注
					validatorData.setPluginId(validatorList.get(i).getId());
					validatorData.setPluginName(validatorList.get(i).getPluginName());
					validatorData.setPluginRemark(validatorList.get(i).getRemark());
					// 执行校验
					validator.validate(validatorData);
					// 如果校验不成功，则将返回消息
					if (!validatorData.isSucced()) {
						// 返回的消息结构： 错误级别_提示信息
						// 返回的消息以插件的提示消息为优先
						if (validatorData.getMessage() != null && validatorData.getMessage().length() > 0) {
							// One failure can add up to two messages: the validator's own message
							// first, then the configured remark. A failure with neither adds
							// nothing. Example: level "1" with message "No supplier" gives "1_No
							// supplier".
							messageList.add(validatorList.get(i).getErrorlevel() + '_' + validatorData.getMessage());
						}
						if (validatorList.get(i).getRemark() != null && validatorList.get(i).getRemark().length() > 0) {
							messageList.add(
									validatorList.get(i).getErrorlevel() + '_' + validatorList.get(i).getRemark());
						}
					}
				}
			}
		}
		// Empty when every validator passed.
		return messageList;
	}
}
