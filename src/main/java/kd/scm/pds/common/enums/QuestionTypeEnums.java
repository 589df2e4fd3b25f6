/*
 * Lists question-and-answer entry types in bidding, split by who asks, replies or clarifies. Each
 * has a localized label and a digit code. Two static lookups scan values() for an exact code match
 * but differ on a miss: getName returns null, while getEnums returns UNKNOW.
 */
package kd.scm.pds.common.enums;

import java.util.Objects;

import kd.scm.pds.common.bridge.MultiLangEnumBridge;
import kd.sdk.annotation.SdkPublic;

/**
 * 答疑类型
 *
 */
@SdkPublic
public enum QuestionTypeEnums {

    SUP_QUERY(new MultiLangEnumBridge("供应商提问", "QuestionTypeEnums_0", "scm-pds-common"), "1"),
    PUR_REPLY(new MultiLangEnumBridge("采购方回复", "QuestionTypeEnums_1", "scm-pds-common"), "2"),
    PUR_CLARIFY(new MultiLangEnumBridge("采购方澄清", "QuestionTypeEnums_2", "scm-pds-common"), "3"),
    PUR_QUERY(new MultiLangEnumBridge("采购方提问", "QuestionTypeEnums_3", "scm-pds-common"), "4"),
    SUP_REPLY(new MultiLangEnumBridge("供应商回复", "QuestionTypeEnums_4", "scm-pds-common"), "5"),
    SUP_CLARIFY(new MultiLangEnumBridge("供应商澄清", "QuestionTypeEnums_5", "scm-pds-common"), "6"),
    /**
     * Uses resource key _7 while UNKNOW uses _6, so keys and codes do not line up one-to-one.
     */
    PUR_PRICECLARIFY(new MultiLangEnumBridge("采购方价格澄清", "QuestionTypeEnums_7", "scm-pds-common"), "7"),
    /**
     * Code "9"; code "8" is unassigned, so getEnums("8") also lands here.
     */
    UNKNOW(new MultiLangEnumBridge("其他", "QuestionTypeEnums_6", "scm-pds-common"), "9");
    private MultiLangEnumBridge bridge;
    private String value;

    QuestionTypeEnums(MultiLangEnumBridge bridge, String value) {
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
     * Returns the constant name, such as "SUP_QUERY" for "1". Unlike
     * PdsBizNodeEnums.getName(String), a miss returns null, not "".
     */
    public static String getName(String value) {
        for (QuestionTypeEnums e : QuestionTypeEnums.values()) {
            if (Objects.equals(e.getValue(), value)) {
                return e.name();
            }
        }
        return null;
    }

    /**
     * Null or unknown codes return UNKNOW, so callers cannot tell a real "9" from an unmatched
     * value.
     */
    public static QuestionTypeEnums getEnums(String value) {
        for (QuestionTypeEnums e : QuestionTypeEnums.values()) {
            if (Objects.equals(e.getValue(), value)) {
                return e;
            }
        }
        return UNKNOW;
    }
}
