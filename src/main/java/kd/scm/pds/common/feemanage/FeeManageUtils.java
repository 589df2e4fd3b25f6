/*
 * Routes fee-management work (payment records, surplus records, tender payment info, fee
 * configuration) to pluggable helpers: each method asks ExtPluginFactory for an extension
 * implementing the matching interface and falls back to a built-in default when none is
 * registered. Methods taking raw arguments first get a FeeManageContext from getContextInstance,
 * set the fields the helper needs (project id, data map, payment object, view, op key), then pass
 * only that context on. The helper reads its input from the context and, for verifyPayStatus,
 * writes its outcome back. A few methods chain others, while the surplus-amount queries and the
 * two boolean checks work directly without helpers.
 */
package kd.scm.pds.common.feemanage;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.enums.PayStatusEnums;
import kd.scm.pds.common.enums.PdsBizNodeEnums;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.PdsFlowConfigUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.sdk.annotation.SdkPublic;

/**
 * 费用管理工具类
 *
 */
@SdkPublic
public class FeeManageUtils {

	/**
	 * 获取费用管理业务上下文实例（可由扩展插件替换）
	 * 
	 * @return FeeManageContext
	 */
	public static FeeManageContext getContextInstance() {
		// Looks up the context through the extension factory by both simple and full class name,
		// so an extension can supply its own FeeManageContext type; callers fill the returned
		// object before handing it to a helper.
		return ((FeeManageContext) ExtPluginFactory.getInstance()
				.getExtPluginInstance(FeeManageContext.class.getSimpleName(),
						FeeManageContext.class.getName()));
	}

	/**
	 * 调整支付状态
	 * 
	 * @param dataMap
	 *            业务数据
	 */
	public static void adjustPaymentStatus(Map<String, Object> dataMap) {
		// The data map must be on the context before the helper runs, because the helper methods
		// receive nothing but the context.
		FeeManageContext context = getContextInstance();
		context.setDataMap(dataMap);
		// The lookup uses the interface's simple name; a null result means no extension is
		// registered, and the default implementation is used instead.
		IPaymentEntryHelper entryHelper = (IPaymentEntryHelper) ExtPluginFactory.getInstance()
				.getExtPluginInstance(IPaymentEntryHelper.class.getSimpleName());
		if (null == entryHelper) {
			entryHelper = new PaymentEntryHelper();
		}
		// Initialisation runs before the after-create hook; createPaymentEntry ends with the same
		// hook, so post-creation work happens on both paths.
		entryHelper.createPaymentEntryInit(context);
		entryHelper.afterCreatePaymentEntry(context);
	}

	/**
	 * 清空投标付款信息
	 * 
	 * @param context
	 */
	public static void clearTenderPayInfo(FeeManageContext context) {
		// The context comes from the caller and is passed through unchanged, so the caller must
		// already have set whatever the tender helper reads.
		ITenderStatusHelper tenderHelper = (ITenderStatusHelper) ExtPluginFactory.getInstance()
				.getExtPluginInstance(ITenderStatusHelper.class.getSimpleName());
		if (null == tenderHelper) {
			tenderHelper = new TenderStatusHelper();
		}
		tenderHelper.clearTenderPayInfo(context);
	}

	/**
	 * 根据项目，创建支付管理记录
	 * 
	 * @param projectId
	 *            项目id
	 */
	public static void createPaymentEntry(long projectId) {
		// The project id is the only input set here; creation is followed by
		// afterCreatePaymentEntry on the same context.
		FeeManageContext context = getContextInstance();
		context.setProjectId(projectId);
		IPaymentEntryHelper entryHelper = (IPaymentEntryHelper) ExtPluginFactory.getInstance()
				.getExtPluginInstance(IPaymentEntryHelper.class.getSimpleName());
		if (null == entryHelper) {
			entryHelper = new PaymentEntryHelper();
		}
		entryHelper.createPaymentEntry(context);
		entryHelper.afterCreatePaymentEntry(context);
	}

	/**
	 * 生成支付管理记录后的初始化
	 * 
	 * @param model
	 *            IDataModel
	 */
	public static void createPaymentEntryInit(IDataModel model) {
		// The data map is derived from the form model by the configuration helper, then goes
		// through the same path as adjustPaymentStatus.
		Map<String, Object> dataMap = getSurplusFieldsValue(model);
		adjustPaymentStatus(dataMap);
	}

	/**
	 * 生成剩余金额记录
	 * 
	 * @param paymentObj
	 * @return 剩余金额记录id
	 */
	public static long createSurplusEntry(DynamicObject paymentObj) {
		// The returned id identifies the new surplus record; updateSurplusTotal uses it as the key
		// of its surplus map when the context has no surplus id yet.
		FeeManageContext context = getContextInstance();
		context.setPaymentObj(paymentObj);
		ISurplusEntryHelper entryHelper = (ISurplusEntryHelper) ExtPluginFactory.getInstance()
				.getExtPluginInstance(ISurplusEntryHelper.class.getSimpleName());
		if (null == entryHelper) {
			entryHelper = new SurplusEntryHelper();
		}
		return entryHelper.createSurplusEntry(context);
	}

	/**
	 * 创建剩余金额明细
	 * 
	 * @param view
	 *            IFormView
	 */
	public static void createSurplusEntryEntity(IFormView view) {
		FeeManageContext context = getContextInstance();
		context.setView(view);
		ISurplusEditHelper editHelper = (ISurplusEditHelper) ExtPluginFactory.getInstance()
				.getExtPluginInstance(ISurplusEditHelper.class.getSimpleName());
		if (null == editHelper) {
			editHelper = new SurplusEditHelper();
		}
		editHelper.createSurplusEntryEntity(context);
	}

	/**
	 * 生成剩余金额记录——初始化业务上下文
	 * 
	 * @param context
	 * @return 剩余金额记录id
	 */
	public static long createSurplusEntryInit(FeeManageContext context) {
		// Unlike createSurplusEntry, no new context is created, so the helper works on whatever
		// the caller put into the given context.
		ISurplusEntryHelper entryHelper = (ISurplusEntryHelper) ExtPluginFactory.getInstance()
				.getExtPluginInstance(ISurplusEntryHelper.class.getSimpleName());
		if (null == entryHelper) {
			entryHelper = new SurplusEntryHelper();
		}
		return entryHelper.createSurplusEntryInit(context);
	}

	/**
	 * 删除支付管理记录
	 * 
	 * @param projectId
	 *            项目id
	 */
	public static void deletePaymentEntry(long projectId) {
		// Unlike creation, deletion has no after-hook call.
		FeeManageContext context = getContextInstance();
		context.setProjectId(projectId);
		IPaymentEntryHelper entryHelper = (IPaymentEntryHelper) ExtPluginFactory.getInstance()
				.getExtPluginInstance(IPaymentEntryHelper.class.getSimpleName());
		if (null == entryHelper) {
			entryHelper = new PaymentEntryHelper();
		}
		entryHelper.deletePaymentEntry(context);
	}

	/**
	 * 获取费用管理基础资料配置
	 * 
	 * @return Map<String, Object>
	 */
	public static Map<String, Object> getFeeManageConfig(FeeManageContext context) {
		// Every configuration method repeats this lookup, so a registered IFeeManageConfig
		// extension replaces all of them together.
		IFeeManageConfig configHelper = (IFeeManageConfig) ExtPluginFactory.getInstance()
				.getExtPluginInstance(IFeeManageConfig.class.getSimpleName());
		if (null == configHelper) {
			configHelper = new FeeManageConfig();
		}
		return configHelper.getFeeManageConfig(context);
	}

	/**
	 * 获取支付管理剩余资金
	 * 
	 * @param surplusId
	 *            支付管理剩余资金实体id
	 * @return 支付管理剩余资金
	 */
	public static BigDecimal getSurplusAmount(long surplusId) {
		// An id of 0 is treated as "no surplus record" and returns zero without querying the
		// database.
		if (surplusId == 0) {
			return BigDecimal.ZERO;
		}
		QFilter qfilters = new QFilter("id", "=", surplusId);
		return getSurplusAmount(qfilters);
	}

	public static BigDecimal getSurplusAmount(QFilter qfilters) {
		// Reads only the surplusamount field of src_feesurplus for the first matching row; when no
		// row matches, zero is returned instead of null.
		DynamicObject surplusObj = QueryServiceHelper.queryOne("src_feesurplus", "surplusamount", qfilters.toArray());
		if (null != surplusObj) {
			return surplusObj.getBigDecimal("surplusamount");
		}
		return BigDecimal.ZERO;
	}

	/**
	 * 获取支付管理剩余资金
	 * 
	 * @param billId
	 *            单据id
	 * @return 支付管理剩余资金
	 */
	public static BigDecimal getSurplusAmount(String billId) {
		// A null, empty or whitespace-only bill id returns zero without a query; for example " "
		// yields BigDecimal.ZERO.
		if (StringUtils.isBlank(billId)) {
			return BigDecimal.ZERO;
		}
		// Matches on billid rather than the record id, so this overload finds the surplus record
		// belonging to a bill.
		QFilter qfilters = new QFilter("billid", "=", billId);
		return getSurplusAmount(qfilters);
	}

	/**
	 * 创建费用利用单编号
	 * 
	 * @param model
	 *            IDataModel
	 * @return 费用利用单编号
	 */
	public static String buildSurplusBillNo(IDataModel model) {
		// Builds the data map from the model, stores it on a fresh context and delegates to the
		// context overload, so both overloads reach the same helper method.
		FeeManageContext context = getContextInstance();
		Map<String, Object> dataMap = getSurplusFieldsValue(model);
		context.setDataMap(dataMap);
		return buildSurplusBillNo(context);
	}

	/**
	 * 创建费用利用单编号
	 * 
	 * @param context
	 * @return 费用利用单编号
	 */
	public static String buildSurplusBillNo(FeeManageContext context) {
		// The bill number is produced entirely by the configuration helper from the context's
		// contents.
		IFeeManageConfig configHelper = (IFeeManageConfig) ExtPluginFactory.getInstance()
				.getExtPluginInstance(IFeeManageConfig.class.getSimpleName());
		if (null == configHelper) {
			configHelper = new FeeManageConfig();
		}
		return configHelper.buildSurplusBillNo(context);
	}

	/**
	 * 获取费用利用单对应字段的值
	 * 
	 * @param model
	 *            IDataModel
	 * @return 费用利用单对应字段值
	 */
	public static Map<String, Object> getSurplusFieldsValue(IDataModel model) {
		IFeeManageConfig configHelper = (IFeeManageConfig) ExtPluginFactory.getInstance()
				.getExtPluginInstance(IFeeManageConfig.class.getSimpleName());
		if (null == configHelper) {
			configHelper = new FeeManageConfig();
		}
		return configHelper.getSurplusFieldsValue(model);
	}

	/**
	 * 获取费用利用单对应字段的值
	 * 
	 * @param context
	 * @return 费用利用单对应字段值
	 */
	public static Map<String, Object> getSurplusFieldsValue(FeeManageContext context) {
		IFeeManageConfig configHelper = (IFeeManageConfig) ExtPluginFactory.getInstance()
				.getExtPluginInstance(IFeeManageConfig.class.getSimpleName());
		if (null == configHelper) {
			configHelper = new FeeManageConfig();
		}
		return configHelper.getSurplusFieldsValue(context);
	}

	/**
	 * 项目退出后支付管理上的剩余资金数据处理
	 * 
	 * @param projectId
	 *            项目id
	 */
	public static void giveBackSurplus(long projectId) {
		// Only the project id is set, so the helper must locate the project's payment and surplus
		// data from that id alone.
		FeeManageContext context = getContextInstance();
		context.setProjectId(projectId);
		IPaymentStatusHelper statusHelper = (IPaymentStatusHelper) ExtPluginFactory.getInstance()
				.getExtPluginInstance(IPaymentStatusHelper.class.getSimpleName());
		if (null == statusHelper) {
			statusHelper = new PaymentStatusHelper();
		}
		statusHelper.giveBackSurplus(context);
	}

	/**
	 * 打开支付金额处理页面
	 * 
	 * @param opKey
	 *            操作key：exempt：免付，return：归还，transfer：转让，carryover：挪余
	 * @param paymentObj
	 *            支付申请实体数据
	 * @param view
	 *            IFormView
	 */
	public static void openPaymentHandlePage(String opKey, DynamicObject paymentObj, IFormView view) {
		// The op key, payment object and view are all set because the helper receives nothing but
		// the context; the op key values are those listed in the javadoc.
		FeeManageContext context = getContextInstance();
		context.setOpkey(opKey);
		context.setPaymentObj(paymentObj);
		context.setView(view);
		ISurplusEditHelper editHelper = (ISurplusEditHelper) ExtPluginFactory.getInstance()
				.getExtPluginInstance(ISurplusEditHelper.class.getSimpleName());
		if (null == editHelper) {
			editHelper = new SurplusEditHelper();
		}
		editHelper.openPaymentHandlePage(context);
	}

	/**
	 * 设置剩余资金字段可见性与编辑性
	 * 
	 * @param view
	 *            IFormView
	 */
	public static void setSurplusFieldVisibleEdit(IFormView view) {
		FeeManageContext context = getContextInstance();
		context.setView(view);
		ISurplusEditHelper editHelper = (ISurplusEditHelper) ExtPluginFactory.getInstance()
				.getExtPluginInstance(ISurplusEditHelper.class.getSimpleName());
		if (null == editHelper) {
			editHelper = new SurplusEditHelper();
		}
		editHelper.setSurplusFieldVisibleEdit(context);
	}

	/**
	 * 设置列表中剩余资金字段可见性
	 * 
	 * @param args
	 *            BeforeCreateListColumnsArgs
	 */
	public static void setSurplusFieldVisibleList(BeforeCreateListColumnsArgs args) {
		// No context is involved; the list-column event arguments go straight to the helper.
		ISurplusEditHelper editHelper = (ISurplusEditHelper) ExtPluginFactory.getInstance()
				.getExtPluginInstance(ISurplusEditHelper.class.getSimpleName());
		if (null == editHelper) {
			editHelper = new SurplusEditHelper();
		}
		editHelper.setSurplusFieldVisibleList(args);
	}

	/**
	 * 转让费用利用单中的剩余资金
	 * 
	 * @param context
	 *            费用管理业务信息
	 * @param transferField
	 *            转让资金字段key
	 * @param isNegate
	 *            是否取反
	 */
	public static void transferSurplus(FeeManageContext context, String transferField,
			Boolean isNegate) {
		// These two fields are written onto the caller's context, replacing any earlier values,
		// before the surplus helper reads them.
		context.setTransferField(transferField);
		context.setNegate(isNegate);
		ISurplusStatusHelper surplusHelper = (ISurplusStatusHelper) ExtPluginFactory.getInstance()
				.getExtPluginInstance(ISurplusStatusHelper.class.getSimpleName());
		if (null == surplusHelper) {
			surplusHelper = new SurplusStatusHelper();
		}
		surplusHelper.transferSurplus(context);
	}

	/**
	 * 更新支付管理上的支付结果记录数据
	 * 
	 * @param projectId
	 *            项目id
	 */
	public static void updatePaymentResult(long projectId) {
		// The payment-result update depends only on the project id placed on the context.
		FeeManageContext context = getContextInstance();
		context.setProjectId(projectId);
		IPaymentStatusHelper statusHelper = (IPaymentStatusHelper) ExtPluginFactory.getInstance()
				.getExtPluginInstance(IPaymentStatusHelper.class.getSimpleName());
		if (null == statusHelper) {
			statusHelper = new PaymentStatusHelper();
		}
		statusHelper.updateResult(context);
	}

	/**
	 * 修改支付状态
	 * 
	 * @param dataMap
	 *            业务数据
	 */
	public static void updatePaymentStatus(Map<String, Object> dataMap) {
		// The status update reads its business data from the context's data map.
		FeeManageContext context = getContextInstance();
		context.setDataMap(dataMap);
		IPaymentStatusHelper statusHelper = (IPaymentStatusHelper) ExtPluginFactory.getInstance()
				.getExtPluginInstance(IPaymentStatusHelper.class.getSimpleName());
		if (null == statusHelper) {
			statusHelper = new PaymentStatusHelper();
		}
		statusHelper.updatePayStatus(context);
	}

	/**
	 * 将本次资金的使用情况更新到剩余资金中
	 * 
	 * @param surplusMap
	 *            [key:剩余资金记录id,value:金额]
	 */
	public static void updateSurplus(Map<String, BigDecimal> surplusMap) {
		// Map keys are surplus record ids as strings and values are the amounts of this use, per
		// the javadoc.
		FeeManageContext context = getContextInstance();
		context.setSurplusMap(surplusMap);
		ISurplusStatusHelper surplusHelper = (ISurplusStatusHelper) ExtPluginFactory.getInstance()
				.getExtPluginInstance(ISurplusStatusHelper.class.getSimpleName());
		if (null == surplusHelper) {
			surplusHelper = new SurplusStatusHelper();
		}
		surplusHelper.updateSurplus(context);
	}

	/**
	 * 以支付管理中的字段为基准更新费用利用单剩余资金，无剩余资金记录时先生成
	 * 
	 * @param context
	 *            FeeManageContext
	 * @param sourceField
	 *            支付管理金额字段
	 * @param totalField
	 *            费用利用单合计字段
	 */
	public static void updateSurplusTotal(FeeManageContext context, String sourceField, String totalField) {
		// A surplus id of 0 means no surplus record exists yet, so one is created from the payment
		// object first; for example, if creation returns 123, the map becomes {"123": amount}.
		long surplusId = context.getSurplusId();
		if (surplusId == 0) {
			surplusId = createSurplusEntry(context.getPaymentObj());
		}
		// Capacity 1 because exactly one entry, keyed by the surplus id, is ever put in this map.
		Map<String, BigDecimal> surplusMap = new HashMap<String, BigDecimal>(1);
		// The amount comes from the payment object's sourceField, so that field must hold a
		// BigDecimal value.
		surplusMap.put(String.valueOf(surplusId), context.getPaymentObj().getBigDecimal(sourceField));

		context.setSurplusMap(surplusMap);
		// The total field tells the helper which summary field on the surplus record to update
		// from the map's amount.
		context.setTotalField(totalField);
		ISurplusStatusHelper surplusHelper = (ISurplusStatusHelper) ExtPluginFactory.getInstance()
				.getExtPluginInstance(ISurplusStatusHelper.class.getSimpleName());
		if (null == surplusHelper) {
			surplusHelper = new SurplusStatusHelper();
		}
		surplusHelper.updateSurplusTotal(context);
	}

	/**
	 * 更新投标付款信息
	 * 
	 * @param context
	 */
	public static void updateTenderPayInfo(FeeManageContext context) {
		// The caller's context is passed as-is, with no fields set here.
		ITenderStatusHelper tenderHelper = (ITenderStatusHelper) ExtPluginFactory.getInstance()
				.getExtPluginInstance(ITenderStatusHelper.class.getSimpleName());
		if (null == tenderHelper) {
			tenderHelper = new TenderStatusHelper();
		}
		tenderHelper.updateTenderPayInfo(context);
	}

	/**
	 * 批量更新投标付款信息
	 * 
	 * @param context
	 */
	public static void updateTenderPayInfoBatch(FeeManageContext context) {
		// Batch variant of updateTenderPayInfo; as there, the caller prepares the context.
		ITenderStatusHelper tenderHelper = (ITenderStatusHelper) ExtPluginFactory.getInstance()
				.getExtPluginInstance(ITenderStatusHelper.class.getSimpleName());
		if (null == tenderHelper) {
			tenderHelper = new TenderStatusHelper();
		}
		tenderHelper.updateTenderPayInfoBatch(context);
	}

	/**
	 * 验证操作动作执行时，支付状态是否正确
	 * 
	 * @param opKey
	 *            操作key：exempt：免付，return：归还，transfer：转让，carryover：挪余
	 * @param paymentObj
	 *            支付申请实体数据
	 * @param view
	 *            IFormView
	 * @return true：成功，false：失败(不符合条件，不能操作)
	 */
	public static boolean verifyPayStatus(String opKey, DynamicObject paymentObj, IFormView view) {
		// Op key, payment object and view go onto a new context so the status helper can check the
		// pay status for that operation.
		FeeManageContext context = getContextInstance();
		context.setOpkey(opKey);
		context.setPaymentObj(paymentObj);
		context.setView(view);
		IPaymentStatusHelper statusHelper = (IPaymentStatusHelper) ExtPluginFactory.getInstance()
				.getExtPluginInstance(IPaymentStatusHelper.class.getSimpleName());
		if (null == statusHelper) {
			statusHelper = new PaymentStatusHelper();
		}
		statusHelper.verifyPayStatus(context);
		// The result comes from the context after the helper has run, so the helper reports
		// success or failure by setting that flag rather than by returning a value.
		return context.isSucced();
	}

	/**
	 * 单据是否需要处理支付管理
	 * 
	 * @param billObj
	 *            单据
	 * @return true-需要，false-不需要
	 */
	public static boolean isNeedHandlePaypment(DynamicObject billObj) {
		// Bills of type src_paymanage are always handled; for others the flow configuration is
		// checked before the template.
		String entityName = billObj.getDataEntityType().getName();
		if ("src_paymanage".equals(entityName)) {
			return true;
		}
		// When the bill's flow configuration contains the PAYMANAGE node, the result is false even
		// if the template holds the payment component, because this check comes first.
		if (PdsFlowConfigUtils.existsSpecificNode(billObj, PdsBizNodeEnums.PAYMANAGE.getValue())) {
			return false;
		}
		// Without that flow node, the bill needs handling only when its template's component keys
		// include src_paymanage_cfg; otherwise false.
		if (TemplateUtil.getAllCompKeyListByTplEntry(billObj).contains("src_paymanage_cfg")) {
			return true;
		}

		return false;
	}

	/**
	 * 按钮是否可见
	 * 
	 * @param opKey
	 *            操作key：confirm：确认，reject：驳回，exempt：免付，return：归还，transfer：转让，carryover：挪余
	 * @param payStatus
	 *            支付状态
	 * @return true-可见，false-不可见
	 */
	public static boolean isButtonVisible(String opKey, String payStatus) {
		// A string switch throws NullPointerException on a null opKey, so callers must pass a
		// non-null key; a null payStatus just makes every case false.
		switch (opKey) {
		case "confirm":
			// Confirm and reject are both shown only while the payment is unconfirmed.
			return PayStatusEnums.NOCONFIRM.getValue().equals(payStatus);
		case "reject":
			return PayStatusEnums.NOCONFIRM.getValue().equals(payStatus);
		case "exempt":
			// Exempt applies only to a NOPAY status; for example ("exempt", CONFIRMED value)
			// returns false.
			return PayStatusEnums.NOPAY.getValue().equals(payStatus);
		case "return":
			// Return, transfer and carryover all require a CONFIRMED status, so ("return",
			// CONFIRMED value) returns true.
			return PayStatusEnums.CONFIRMED.getValue().equals(payStatus);
		case "transfer":
			return PayStatusEnums.CONFIRMED.getValue().equals(payStatus);
		case "carryover":
			return PayStatusEnums.CONFIRMED.getValue().equals(payStatus);
		default:
			// Any op key not listed above hides the button.
			return false;
		}
	}
}
