/*
 * Lists project statuses, each with a multi-language label and a one-letter code. No lookup by
 * code is provided, so callers compare getValue() themselves.
 */
package kd.scm.pds.common.enums;

import kd.scm.pds.common.bridge.MultiLangEnumBridge;
import kd.sdk.annotation.SdkPublic;

/**
 * 项目状态枚举
 *
 */
@SdkPublic
public enum ProjectStatusEnums {
	TOQUOTE(new MultiLangEnumBridge("待报价", "ProjectStatusEnums_0", "scm-pds-common"), "A"), // 待报价
	QUOTED(new MultiLangEnumBridge("已报价", "ProjectStatusEnums_1", "scm-pds-common"), "B"), // 已报价
	OPENED(new MultiLangEnumBridge("已开标", "ProjectStatusEnums_2", "scm-pds-common"), "C"), // 已开标
	CLOSED(new MultiLangEnumBridge("已关闭", "ProjectStatusEnums_3", "scm-pds-common"), "D"), // 已关闭
	DECIDED(new MultiLangEnumBridge("已定标", "ProjectStatusEnums_4", "scm-pds-common"), "E"), // 已定标
	SIGNED(new MultiLangEnumBridge("已签约", "ProjectStatusEnums_5", "scm-pds-common"), "F"), // 已签约
	SAVE(new MultiLangEnumBridge("暂存", "ProjectStatusEnums_6", "scm-pds-common"), "G"), // 暂存
	/**
	 * INVALID takes "I" while the later DISCARDED takes "H", so the codes do not follow
	 * declaration order; sorting by ordinal and sorting by code give different orders.
	 */
	INVALID(new MultiLangEnumBridge("已废标", "ProjectStatusEnums_7", "scm-pds-common"), "I"), // 已废标
	DISCARDED(new MultiLangEnumBridge("已弃标", "ProjectStatusEnums_8", "scm-pds-common"), "H"), // 已弃标
	TERMINATED(new MultiLangEnumBridge("已终止", "ProjectStatusEnums_9", "scm-pds-common"), "J"); // 已经终止

	private MultiLangEnumBridge bridge;
	private String value;

	ProjectStatusEnums(MultiLangEnumBridge bridge, String value) {
		this.bridge = bridge;
		this.value = value;
	}

	public String getName() {
		return bridge.loadKDString();
	}

	public String getValue() {
		return value;
	}
}
