/*
 * Lists a project's bid opening statuses with the one-letter codes stored in its openstatus field;
 * callers compare a stored code with getValue of a constant.
 */
package kd.scm.pds.common.enums;

import kd.scm.pds.common.bridge.MultiLangEnumBridge;
import kd.sdk.annotation.SdkPublic;

/**
 * 开标状态枚举（src_project.openstatus）
 *
 */
@SdkPublic
public enum BidOpenStatusEnums {
	/**
	 * Codes follow the order of the opening process: "A" to "D" while opening is in progress,
	 * "E" to "G" once the task has ended.
	 */
	NOOPEN(new MultiLangEnumBridge("未开标", "BidOpenStatusEnums_0", "scm-pds-common"), "A"), // 未开标
	TECOPEN(new MultiLangEnumBridge("已技术开标", "BidOpenStatusEnums_1", "scm-pds-common"), "B"), // 已技术开标
	BIZOPEN(new MultiLangEnumBridge("已商务开标", "BidOpenStatusEnums_2", "scm-pds-common"), "C"), // 已商务开标
	OPEN(new MultiLangEnumBridge("已开标", "BidOpenStatusEnums_3", "scm-pds-common"), "D"), // 已开标
	DECISION(new MultiLangEnumBridge("已定标", "BidOpenStatusEnums_4", "scm-pds-common"), "E"), // 已定标
	ARCHIVED(new MultiLangEnumBridge("已归档", "BidOpenStatusEnums_5", "scm-pds-common"), "F"), // 已归档
	TERMINATED(new MultiLangEnumBridge("已终止", "BidOpenStatusEnums_6", "scm-pds-common"), "G"); // 已终止

	private MultiLangEnumBridge bridge;
	private String value;

	BidOpenStatusEnums(MultiLangEnumBridge bridge, String value) {
		this.bridge = bridge;
		this.value = value;
	}

	/**
	 * Returns the letter code, not the display name held by the bridge.
	 */
	public String getValue() {
		return value;
	}
}
