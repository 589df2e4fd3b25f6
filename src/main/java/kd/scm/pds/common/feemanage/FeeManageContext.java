/*
 * Carries the inputs and outputs of fee-management extension points in one mutable object: the
 * form view and model, the operation key, project and payment entities, the allocation entry id,
 * field names that drive amount transfer, and the success flag and message. Every member is a
 * plain field with a getter and setter, and no setter derives or validates anything. Callers fill
 * in what their extension point needs, and plugins read those values and write their results back.
 */
package kd.scm.pds.common.feemanage;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.sdk.annotation.SdkPublic;

/**
 * pds费用账管理中心扩展点上下文
 *
 *
 */
@SdkPublic
public class FeeManageContext {

	/**
	 * 当前实体的view对象
	 */
	private IFormView view;

	/**
	 * 当前实体的model对象
	 */
	private IDataModel model;

	/**
	 * 当前操作的operationKey
	 */
	private String opkey;

	/**
	 * 当前项目Id
	 */
	private long projectId;

	/**
	 * 当前项目单据
	 */
	private DynamicObject projectObj;

	/**
	 * 付款相关数据对象
	 */
	private DynamicObject paymentObj;

	/**
	 * 分摊明细分录Id
	 */
	private long entryid;

	/**
	 * 扩展参数
	 */
	private Map<String, Object> dataMap = new HashMap<>();

	/**
	 * 剩余金额MAP，存入映射金额
	 */
	private Map<String, BigDecimal> surplusMap = new HashMap<>();

	/**
	 * 转入字段
	 */
	private String transferField;

	/**
	 * 是否为生成负数的金额
	 */
	private boolean isNegate;

	/**
	 * 相关执行提示信息
	 */
	private String message;

	/**
	 * 执行是否成功
	 */
	private boolean isSucced;

	/**
	 * 付款状态
	 */
	private String paystatus;

	/**
	 * sourceField，来源字段
	 */
	private String sourceField;

	/**
	 * totalField，生成剩余金额主数据的金额字段
	 */
	private String totalField;

	/**
	 * surplustype，剩余金额类型
	 */
	private String surplustype;

	/**
	 * surplusId，剩余金额信息主数据Id
	 */
	private long surplusId;

	public IFormView getView() {
		return view;
	}

	public void setView(IFormView view) {
		this.view = view;
	}

	/**
	 * The model is set on its own and is not taken from the view.
	 */
	public IDataModel getModel() {
		return model;
	}

	public void setModel(IDataModel model) {
		this.model = model;
	}

	public String getOpkey() {
		return opkey;
	}

	public void setOpkey(String opkey) {
		this.opkey = opkey;
	}

	public DynamicObject getPaymentObj() {
		return paymentObj;
	}

	public void setPaymentObj(DynamicObject paymentObj) {
		this.paymentObj = paymentObj;
	}

	public long getEntryid() {
		return entryid;
	}

	public void setEntryid(long entryid) {
		this.entryid = entryid;
	}

	/**
	 * Starts as an empty HashMap and the getter returns the live map, so entries put by one plugin
	 * are seen by every holder of this context. The setter replaces it outright and may leave it
	 * null.
	 */
	public Map<String, Object> getDataMap() {
		return dataMap;
	}

	public void setDataMap(Map<String, Object> dataMap) {
		this.dataMap = dataMap;
	}

	/**
	 * Stays 0 until set, and it is not derived from projectObj.
	 */
	public long getProjectId() {
		return projectId;
	}

	public void setProjectId(long projectId) {
		this.projectId = projectId;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * Defaults to false because the field has no initialiser.
	 */
	public boolean isSucced() {
		return isSucced;
	}

	public void setSucced(boolean isSucced) {
		this.isSucced = isSucced;
	}

	/**
	 * Like dataMap, this starts empty and is shared by reference, so amounts put here are visible
	 * to every holder of the context.
	 */
	public Map<String, BigDecimal> getSurplusMap() {
		return surplusMap;
	}

	public void setSurplusMap(Map<String, BigDecimal> surplusMap) {
		this.surplusMap = surplusMap;
	}

	public String getTransferField() {
		return transferField;
	}

	public void setTransferField(String transferField) {
		this.transferField = transferField;
	}

	public boolean isNegate() {
		return isNegate;
	}

	public void setNegate(boolean isNegate) {
		this.isNegate = isNegate;
	}

	public String getPaystatus() {
		return paystatus;
	}

	public void setPaystatus(String paystatus) {
		this.paystatus = paystatus;
	}

	public String getSourceField() {
		return sourceField;
	}

	public void setSourceField(String sourceField) {
		this.sourceField = sourceField;
	}

	public String getTotalField() {
		return totalField;
	}

	public void setTotalField(String totalField) {
		this.totalField = totalField;
	}

	public String getSurplustype() {
		return surplustype;
	}

	public void setSurplustype(String surplustype) {
		this.surplustype = surplustype;
	}

	public DynamicObject getProjectObj() {
		return projectObj;
	}

	/**
	 * Setting the project entity does not update projectId; the two must be kept consistent by the
	 * caller.
	 */
	public void setProjectObj(DynamicObject projectObj) {
		this.projectObj = projectObj;
	}

	public long getSurplusId() {
		return surplusId;
	}

	public void setSurplusId(long surplusId) {
		this.surplusId = surplusId;
	}

}
