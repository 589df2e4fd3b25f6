/*
 * Maps each conformity check result to the pk of its preset base data row and supplies its display
 * name through a multi-language bridge.
 */
package kd.scm.pds.common.enums;

import kd.scm.pds.common.bridge.MultiLangEnumBridge;
import kd.sdk.annotation.SdkPublic;

/**
 * 符合性检查结果枚举：id 为预置检查结果基础资料的主键
 *
 */
@SdkPublic
public enum ConformResultEnums {
	/**
	 * Ids are pks of preset base data rows (numbers in the comments); UNCHECK's number
	 * "DJ-03007" is also what PdsConformCompEdit tests.
	 */
	PASS(new MultiLangEnumBridge("通过", "ConformResultEnums_0", "scm-pds-common"), 3005L), // DJ-03005
	UNPASS(new MultiLangEnumBridge("不通过", "ConformResultEnums_1", "scm-pds-common"), 3006L), // DJ-03006
	UNCHECK(new MultiLangEnumBridge("未检出", "ConformResultEnums_2", "scm-pds-common"), 3007L), // DJ-03007
	UNNEEDCHECK(new MultiLangEnumBridge("无需检查", "ConformResultEnums_3", "scm-pds-common"), 3008L); // DJ-03008

	private MultiLangEnumBridge bridge;
	private long id;

	ConformResultEnums(MultiLangEnumBridge bridge, long id) {
		this.bridge = bridge;
		this.id = id;
	}

	public String getName() {
		// Resolves the text through the bridge on every call instead of holding a fixed string.
		return bridge.loadKDString();
	}

	public long getId() {
		return id;
	}
}
