/*
 * Lists document processing states, each pairing a multi-language label with a one-letter code.
 */
package kd.scm.pds.common.enums;

import kd.scm.pds.common.bridge.MultiLangEnumBridge;
import kd.sdk.annotation.SdkPublic;

/**
 * 单据处理状态
 *
 */
@SdkPublic
public enum ProcessStatusEnums {
	NOTSTARTED(new MultiLangEnumBridge("未开始", "ProcessStatusEnums_0", "scm-pds-common"), "A"), // 未开始
	PROCESSING(new MultiLangEnumBridge("处理中", "ProcessStatusEnums_1", "scm-pds-common"), "B"), // 处理中
	PROCESSED(new MultiLangEnumBridge("已处理", "ProcessStatusEnums_2", "scm-pds-common"), "C"), // 已处理
	/**
	 * CLOSED carries the "已终止" label and TERMINATED carries "已废标", so select by code letter, not
	 * by constant name.
	 */
	CLOSED(new MultiLangEnumBridge("已终止", "ProcessStatusEnums_4", "scm-pds-common"), "D"), // 已终止
	TERMINATED(new MultiLangEnumBridge("已废标", "ProcessStatusEnums_5", "scm-pds-common"), "E"); // 已废标
	private MultiLangEnumBridge bridge;
	private String value;

	ProcessStatusEnums(MultiLangEnumBridge bridge, String value) {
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
