/*
 * Holds the payment statuses with their stored letter codes. PaymentStatusHelper moves a record to
 * B on submit, to C on confirm or exempt, and back to A on reject.
 */
package kd.scm.pds.common.enums;

import kd.scm.pds.common.bridge.MultiLangEnumBridge;
import kd.sdk.annotation.SdkPublic;

/**
 * 支付状态枚举（src_payment.paystatus）
 *
 */
@SdkPublic
public enum PayStatusEnums {
	NOPAY(new MultiLangEnumBridge("未支付", "PayStatusEnums_0", "scm-pds-common"), "A"), // 未支付
	NOCONFIRM(new MultiLangEnumBridge("待确认", "PayStatusEnums_1", "scm-pds-common"), "B"), // 已支付待确认
	CONFIRMED(new MultiLangEnumBridge("已确认", "PayStatusEnums_2", "scm-pds-common"), "C"); // 已确认

	private MultiLangEnumBridge bridge;
	private String value;

	PayStatusEnums(MultiLangEnumBridge bridge, String value) {
		this.bridge = bridge;
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
