/*
 * Gives the statuses a member task entry can hold, each as the letter code stored in entrystatus.
 */
package kd.scm.pds.common.enums;

import kd.scm.pds.common.bridge.MultiLangEnumBridge;
import kd.sdk.annotation.SdkPublic;

/**
 * 我的任务状态枚举（src_memberclarify.entrystatus）
 *
 */
@SdkPublic
public enum MyTaskStatusEnums {
	/**
	 * "A" and "C" are the statuses a member can still act on; "B" and "E" end the task. "D"
	 * (done) has no constant here.
	 */
	NOTSTARTED(new MultiLangEnumBridge("待处理", "MyTaskStatusEnums_0", "scm-pds-common"), "A"), // 待处理
	ENTRUSTED(new MultiLangEnumBridge("已转交", "MyTaskStatusEnums_1", "scm-pds-common"), "B"), // 已转交
	GRANTED(new MultiLangEnumBridge("分发待领取", "MyTaskStatusEnums_2", "scm-pds-common"), "C"), // 分发待领取
	TERMINATED(new MultiLangEnumBridge("已终止", "MyTaskStatusEnums_3", "scm-pds-common"), "E"); // 已终止

	private MultiLangEnumBridge bridge;
	private String value;

	MyTaskStatusEnums(MultiLangEnumBridge bridge, String value) {
		this.bridge = bridge;
		this.value = value;
	}

	/**
	 * Stored codes are compared with this value, since the enum offers no lookup from a code back
	 * to a constant.
	 */
	public String getValue() {
		return value;
	}
}
