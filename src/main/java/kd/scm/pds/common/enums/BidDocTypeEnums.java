/*
 * Names bid document file types by the code stored in the pack file type field; the inquiry
 * document, code "7", is the only type defined.
 */
package kd.scm.pds.common.enums;

import kd.scm.pds.common.bridge.MultiLangEnumBridge;
import kd.sdk.annotation.SdkPublic;

/**
 * 标书文件类型枚举（src_biddoctplf7.packfiletype）
 *
 */
@SdkPublic
public enum BidDocTypeEnums {
	SYN_DOC(new MultiLangEnumBridge("询标文件", "BidDocTypeEnums_0", "scm-pds-common"), "7"); // 询标文件

	private MultiLangEnumBridge bridge;
	private String value;

	BidDocTypeEnums(MultiLangEnumBridge bridge, String value) {
		this.bridge = bridge;
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
