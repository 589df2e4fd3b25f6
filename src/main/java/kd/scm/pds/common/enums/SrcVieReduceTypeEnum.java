/*
 * Describes the reduction type used in bidding: by percentage ("A"), by amount ("B"), or UN_KNOW
 * ("0") as the catch-all. Four lookups convert between codes, labels and constants.
 */
package kd.scm.pds.common.enums;

import kd.scm.pds.common.bridge.MultiLangEnumBridge;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public enum SrcVieReduceTypeEnum {
    /**
     * 按比例
     */
    PROPORTION(new MultiLangEnumBridge("按比例(%)", "SrcVieReduceTypeEnum_0", "scm-pds-common"), "A"),
    /**
     * 按金额
     */
    AMOUNT(new MultiLangEnumBridge("按金额", "SrcVieReduceTypeEnum_1", "scm-pds-common"), "B"),

    /**
     * 未定义
     */
    UN_KNOW(new MultiLangEnumBridge("未定义", "SrcVieReduceTypeEnum_2", "scm-pds-common"), "0");

    private MultiLangEnumBridge bridge;

    private String value;


    private SrcVieReduceTypeEnum(MultiLangEnumBridge bridge, String value) {
        this.bridge = bridge;
        this.value = value;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public String getValue() {
        return value;
    }

    /**
     * Unmatched or null codes give an empty string, not UN_KNOW's label.
     */
    public static String getNameByValue(String value) {
        SrcVieReduceTypeEnum[] srcPurListResultEnums = SrcVieReduceTypeEnum.values();
        for (SrcVieReduceTypeEnum srcPurListResultEnum : srcPurListResultEnums) {
            if (srcPurListResultEnum.getValue().equals(value)) {
                return srcPurListResultEnum.getName();
            }
        }
        return "";
    }

    /**
     * Compares against the label as getName returns it at call time, so the argument must equal
     * that text exactly; otherwise the result is an empty string.
     */
    public static String getValueByName(String name){
        SrcVieReduceTypeEnum[] srcPurListResultEnums = SrcVieReduceTypeEnum.values();
        for (SrcVieReduceTypeEnum srcPurListResultEnum : srcPurListResultEnums) {
            if (srcPurListResultEnum.getName().equals(name)) {
                return srcPurListResultEnum.getValue();
            }
        }
        return "";
    }

    /**
     * val must not be null, because equals is called on it. Unknown codes map to UN_KNOW, and so
     * does "0".
     */
    public static SrcVieReduceTypeEnum fromVal(String val) {
        for (SrcVieReduceTypeEnum status : SrcVieReduceTypeEnum.values()) {
            if (val.equals(status.getValue())) {
                return status;
            }
        }
        return SrcVieReduceTypeEnum.UN_KNOW;
    }

    /**
     * The same rule applies to labels: name must not be null, and a label that matches no constant
     * gives UN_KNOW.
     */
    public static SrcVieReduceTypeEnum fromName(String name) {
        for (SrcVieReduceTypeEnum status : SrcVieReduceTypeEnum.values()) {
            if (name.equals(status.getName())) {
                return status;
            }
        }
        return SrcVieReduceTypeEnum.UN_KNOW;
    }

}
