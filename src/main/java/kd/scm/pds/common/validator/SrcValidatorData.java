/*
 * Mutable carrier handed to each ISrcValidator. SrcCommonValidatorHelper sets the bill, entity
 * key, operation, view and option once. Before each validator, it resets the result and stores
 * that configuration's id, name and remark. The validator reports back through succed and message.
 */
package kd.scm.pds.common.validator;

import java.io.Serializable;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class SrcValidatorData implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Null when the helper is called from a server-side validator rather than a form view.
	 */
	private IFormView view;

	private String bizObject;

	private String operation;

	private DynamicObject billObj;

	private Set<Long> packageIds;

	private Set<Long> purlistIds;

	/**
	 * Starts as true so that a validator which never sets it counts as passed. The helper also
	 * sets it to true before every validator.
	 */
	private boolean succed = true;

	private String message;

	/**
	 * Null when the helper is called through its form-view overload.
	 */
	OperateOption option;

	/**
	 * The id, name and remark below are refreshed from the current configuration row before each
	 * validator runs, so a validator can read its own settings.
	 */
	private long pluginId;

	private String pluginName;

	private String pluginRemark;
	// 是否需要执行校验
	private boolean isNeedValidate = true;

	public IFormView getView() {
		return view;
	}

	public void setView(IFormView view) {
		this.view = view;
	}

	public String getBizObject() {
		return bizObject;
	}

	public void setBizObject(String bizObject) {
		this.bizObject = bizObject;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public kd.bos.dataentity.entity.DynamicObject getBillObj() {
		return billObj;
	}

	public void setBillObj(kd.bos.dataentity.entity.DynamicObject billObj) {
		this.billObj = billObj;
	}

	public Set<Long> getPackageIds() {
		return packageIds;
	}

	public void setPackageIds(Set<Long> packageIds) {
		this.packageIds = packageIds;
	}

	public Set<Long> getPurlistIds() {
		return purlistIds;
	}

	public void setPurlistIds(Set<Long> purlistIds) {
		this.purlistIds = purlistIds;
	}

	public boolean isSucced() {
		return succed;
	}

	public void setSucced(boolean succed) {
		this.succed = succed;
	}

	/**
	 * Never returns null, so callers can test the length directly.
	 */
	public String getMessage() {
		return message == null ? "" : message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public OperateOption getOption() {
		return option;
	}

	public void setOption(OperateOption option) {
		this.option = option;
	}

	public long getPluginId() {
		return pluginId;
	}

	public void setPluginId(long pluginId) {
		this.pluginId = pluginId;
	}

	public String getPluginRemark() {
		return pluginRemark;
	}

	public void setPluginRemark(String pluginRemark) {
		this.pluginRemark = pluginRemark;
	}

	public String getPluginName() {
		return pluginName;
	}

	public void setPluginName(String pluginName) {
		this.pluginName = pluginName;
	}

	public boolean isNeedValidate() {
		return isNeedValidate;
	}

	public void setNeedValidate(boolean isNeedValidate) {
		this.isNeedValidate = isNeedValidate;
	}

}
