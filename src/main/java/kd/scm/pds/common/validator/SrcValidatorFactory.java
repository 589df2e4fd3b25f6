/*
 * Finds the validator implementations that apply to a bill and an operation. getValidatorPlugin
 * reads the audited, enabled rows of pds_validatorconfig for the entity and operation, narrowed by
 * getValidatorExtFilter. It then drops rows excluded by the bill's source type, source flow or
 * change type. getValidatorList attaches an ISrcValidator to each row, reusing instances through
 * PdsObjectPools, and getInstance returns the single factory.
 */
package kd.scm.pds.common.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.entity.PdsObjectPools;
import kd.scm.pds.common.extfilter.ExtFilterContext;
import kd.scm.pds.common.extfilter.ExtFilterFactory;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.extfilter.FilterGridUtils;
import kd.scm.pds.common.extfilter.IExtFilterPlugin;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class SrcValidatorFactory {

	public List<SrcValidatorInstance> getValidatorList(SrcValidatorData validatorData) {
		// 根据本地识别码，操作标识以及启用状态，执行状态查询校验器
		List<SrcValidatorInstance> validatorList = getValidatorPlugin(validatorData);
		// Null or empty results are returned as they are, and the helper treats both as "no
		// validation".
		if (validatorList == null || validatorList.size() == 0) {
			return validatorList;
		}
		for (int i = 0; i < validatorList.size(); ++i) {
			ISrcValidator instance;
			try {
				String plugName = validatorList.get(i).getPluginName();
				// When the pool already holds an instance for this class name, it is reused, so
				// one object serves later bills as well and any state in its fields is shared.
				instance = (ISrcValidator) PdsObjectPools.getInstance(plugName);
				if (null != instance) {
					validatorList.get(i).setValidator(instance);
				} else {
					// Otherwise the class is created with its no-argument constructor and put into
					// the pool. If loading or creating fails, the entry's validator stays null and
					// the helper skips it.
					instance = (ISrcValidator) Class.forName(plugName).newInstance();
					if (null != instance) {
						validatorList.get(i).setValidator(instance);
						PdsObjectPools.putInstance(plugName, instance);
					}
				}
			} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
			}
		}
		return validatorList;
	}

	private SrcValidatorFactory() {
	}

	public static SrcValidatorFactory getInstance() {
		return SingletonHolder.SINSTANCE;
	}

	/**
	 * The JVM creates SINSTANCE once, on the first getInstance call that touches this holder
	 * class.
	 */
	private static class SingletonHolder {
		private static final SrcValidatorFactory SINSTANCE = new SrcValidatorFactory();
	}

	/**
	 * 获取执行的插件类
	 */
	public static List<SrcValidatorInstance> getValidatorPlugin(SrcValidatorData validatorData) {
		// 返回的校验器实例列表
		List<SrcValidatorInstance> instanceList = new ArrayList<>(8);
		String bizObject = validatorData.getBizObject();
		String operation = validatorData.getOperation();
		// Returns an empty list, not null, when the entity key or operation is missing.
		if (bizObject == null || operation == null) {
			return instanceList;
		}
		QFilter qFilter = new QFilter("bizobject.number", "=", bizObject)
				.and("operation", "=", operation)
				.and("status", "=", BillStatusEnum.AUDIT.getVal())
				.and("enable", "=", "1");
		QFilter extFilter = SrcValidatorFactory.getValidatorExtFilter(validatorData);
		if (null != extFilter) {
			qFilter.and(extFilter);
		}
		String selectFields = "id,pluginname,remark,order,changetype2,sourcetype2,srctype2,errorlevel";
		// Rows come back sorted by the configured "order" field, which sets the order in which
		// validators run.
		DynamicObject[] rows = BusinessDataServiceHelper.load("pds_validatorconfig", selectFields,
				new QFilter[] { qFilter }, "order");
		if (rows == null || rows.length == 0) {
			return instanceList;
		} else {
			String sourceType = ExtFilterUtils.getSourceTypeField(validatorData.getBillObj());
			String sourceFlow = ExtFilterUtils.getSourceFlowField(validatorData.getBillObj());
			// Each id is 0 when there is no bill, and an id of 0 switches off the matching
			// exclusion check below.
			long sourceTypeId = null == validatorData.getBillObj() ? 0
					: ExtFilterUtils.getSourceFlowOrSourceTypeId(validatorData.getBillObj(), sourceType);
			long sourceFlowId = null == validatorData.getBillObj() ? 0
					: ExtFilterUtils.getSourceFlowOrSourceTypeId(validatorData.getBillObj(), sourceFlow);
			long changeTypeId = null == validatorData.getBillObj() ? 0
					: ExtFilterUtils.getChangeTypeId(validatorData.getBillObj());
			for (DynamicObject row : rows) {
				// Example: a bill whose source type id is 0 keeps a row whatever its sourcetype2
				// holds.
				if (sourceTypeId > 0 && ExtFilterUtils.isNeedExclude(sourceTypeId, row, "sourcetype2")) {
					continue;
				}
				if (sourceFlowId > 0 && ExtFilterUtils.isNeedExclude(sourceFlowId, row, "srctype2")) {
					continue;
				}
				if (changeTypeId > 0 && ExtFilterUtils.isNeedExclude(changeTypeId, row, "changetype2")) {
					continue;
				}
				SrcValidatorInstance instance = new SrcValidatorInstance();
				instance.setId(row.getLong("id"));
				instance.setPluginName(row.getString("pluginname"));
				instance.setRemark(row.getString("remark"));
				// 将错误级别放置在插件对象的错误级别中，可以在校验上下文中获取
				instance.setErrorlevel(row.getString("errorlevel"));
				instanceList.add(instance);
			}
			return instanceList;
		}
	}

	/**
	 * 构建校验器的扩展过滤条件
	 */
	public static QFilter getValidatorExtFilter(SrcValidatorData validatorData) {
		ExtFilterContext context = new ExtFilterContext();
		context.setProjectObj(validatorData.getBillObj());
		Map<String, Object> qfilterMap = FilterGridUtils.getQFilter("pds_extfilter", "ISrcValidator");
		context.setQfilter((QFilter) qfilterMap.get("qfilter"));
		if (!StringUtils.isBlank(qfilterMap.get("description"))) {
			context.setDescription(new StringBuilder(qfilterMap.get("description").toString()));
		}
		List<IExtFilterPlugin> extFilters = ExtFilterFactory.getInstance().getExtFilterInstance("pds_extfilter",
				"ISrcValidator");
		if (null != extFilters && extFilters.size() > 0) {
			for (IExtFilterPlugin extFilter : extFilters) {
				extFilter.buildQFilter(context);
			}
		}
		// Can be null, in which case getValidatorPlugin applies only its fixed conditions.
		return context.getQfilter();
	}
}
