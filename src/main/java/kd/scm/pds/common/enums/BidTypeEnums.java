/*
 * Identifies the business types of bids by the primary key of their preset extension data row, so
 * a bid type can be matched or set by id.
 */
package kd.scm.pds.common.enums;

import kd.scm.pds.common.bridge.MultiLangEnumBridge;
import kd.sdk.annotation.SdkPublic;

/**
 * 业务类型枚举：id 为业务类型扩展数据（pds_extdata，分组 C0218）的主键
 *
 */
@SdkPublic
public enum BidTypeEnums {
	/**
	 * Each id is the pk of the pds_extdata row whose number is given in the comment; the preset
	 * data must hold these rows with these ids.
	 */
	TEC(new MultiLangEnumBridge("技术标", "BidTypeEnums_0", "scm-pds-common"), 21801L), // C021801
	BIZ(new MultiLangEnumBridge("商务标", "BidTypeEnums_1", "scm-pds-common"), 21802L), // C021802
	SYN(new MultiLangEnumBridge("综合标", "BidTypeEnums_2", "scm-pds-common"), 21803L), // C021803
	APT(new MultiLangEnumBridge("资质审查", "BidTypeEnums_3", "scm-pds-common"), 21804L), // C021804
	OTH(new MultiLangEnumBridge("其他", "BidTypeEnums_4", "scm-pds-common"), 21805L), // C021805
	APT2(new MultiLangEnumBridge("资格后审", "BidTypeEnums_5", "scm-pds-common"), 21807L); // C021807

	private MultiLangEnumBridge bridge;
	private long id;

	BidTypeEnums(MultiLangEnumBridge bridge, long id) {
		this.bridge = bridge;
		this.id = id;
	}

	/**
	 * Returns the pk. No constant carries 21806, so the ids are not consecutive and cannot be
	 * derived from ordinal().
	 */
	public long getId() {
		return id;
	}
}
