/*
 * Lists purchase methods, or flow categories, used in flow configuration. Each pairs a fixed code
 * string with a multi-language message that getMessage() loads through the bridge on each call.
 */
package kd.scm.pds.common.enums;

import kd.scm.pds.common.bridge.MultiLangEnumBridge;
import kd.sdk.annotation.SdkPublic;

/**
 *
 * @Description 流程配置-采购方式(流程分类)
 */
@SdkPublic
public enum PdsFlowConfigEnum {

	/**
	 * 流程分类
	 */
	COMPETITIVE_BIDDING("C010404", new MultiLangEnumBridge("竞争性招标", "PdsFlowConfigEnum_0", "scm-pds-common")),
	COMPETITIVE_NEGOTIATION("C010406", new MultiLangEnumBridge("竞争性谈判", "PdsFlowConfigEnum_1", "scm-pds-common")),
	EXCLUSIVE_TALKS("C010407", new MultiLangEnumBridge("独家谈判", "PdsFlowConfigEnum_2", "scm-pds-common")),
	/**
	 * Its code is a bare two-digit number, unlike the others, so callers matching on code must use
	 * the exact string.
	 */
	BID_ASSESSMENT("16", new MultiLangEnumBridge("评标", "PdsFlowConfigEnum_3", "scm-pds-common")),
	QUICK_PUR("C011402", new MultiLangEnumBridge("快速采购线下", "PdsFlowConfigEnum_4", "scm-pds-common")),
	;

	private String code;
	private MultiLangEnumBridge bridge;

	PdsFlowConfigEnum(String code, MultiLangEnumBridge bridge) {
		this.code = code;
		this.bridge = bridge;
	}

	public String getCode() {
		return this.code;
	}

	public String getMessage() {
		return bridge.loadKDString();
	}

}
