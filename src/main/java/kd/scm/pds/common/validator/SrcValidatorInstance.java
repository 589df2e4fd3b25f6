/*
 * Serializable holder that pairs one validator configuration's id, plugin class name, remark and
 * error level with the ISrcValidator instance built for it. It does no work itself, and each field
 * stays at its default (0 or null) until its setter is called.
 */
package kd.scm.pds.common.validator;

import java.io.Serializable;

import kd.sdk.annotation.SdkPublic;

/**
 * One configured validator (pds_validatorconfig row) bound to its validator object.
 */
@SdkPublic
public class SrcValidatorInstance implements Serializable {

	private static final long serialVersionUID = 1L;
	// 配置id
	private long id;
	// 插件类名
	private String pluginName;
	// 说明
	private String remark;
	// 错误级别
	private String errorlevel;
	// 校验器实例
	private ISrcValidator validator;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getPluginName() {
		return pluginName;
	}

	public void setPluginName(String pluginName) {
		this.pluginName = pluginName;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getErrorlevel() {
		return errorlevel;
	}

	public void setErrorlevel(String errorlevel) {
		this.errorlevel = errorlevel;
	}

	public ISrcValidator getValidator() {
		return validator;
	}

	public void setValidator(ISrcValidator validator) {
		this.validator = validator;
	}
}
