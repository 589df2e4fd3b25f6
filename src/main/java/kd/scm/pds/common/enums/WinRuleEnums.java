/*
 * Pairs each award rule with a localized label, a string code of the form "C0109xx" and a fixed
 * long id, all read through getters. No lookup by code or id is provided here, so callers compare
 * getValue() or getId() themselves.
 */
package kd.scm.pds.common.enums;

import kd.scm.pds.common.bridge.MultiLangEnumBridge;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public enum WinRuleEnums {
    PURLIST_PRICE_LOW(new MultiLangEnumBridge("每个产品单价低者中标", "WinRuleEnums_0", "scm-pds-common"), "C010901",772431176362131456L),
    PACKAGE_AMOUNT_LOW(new MultiLangEnumBridge("标段对比，同一标段采购总金额低者中标", "WinRuleEnums_1", "scm-pds-common"), "C010902",772431367723035648L),
    PACKAGE_AVERAGE_LOW(new MultiLangEnumBridge("标段对比，同一标段采购平均价低者中标", "WinRuleEnums_2", "scm-pds-common"), "C010903",772431530294280192L),
    OVERALL_SCORE_HIGHT(new MultiLangEnumBridge("综合得分高者中标", "WinRuleEnums_3", "scm-pds-common"), "C010905",772432135414906880L),
    OTHER(new MultiLangEnumBridge("其他", "WinRuleEnums_4", "scm-pds-common"), "C010906",772431906900836352L);

    private MultiLangEnumBridge bridge;
    private String value;
    /**
     * This is a per-constant 64-bit number kept separate from the string code and returned as a
     * primitive long by getId.
     */
    private long id;

    WinRuleEnums(MultiLangEnumBridge bridge, String value, long id) {
        this.bridge = bridge;
        this.value = value;
        this.id = id;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public String getValue() {
        return value;
    }
    public long getId() {
        return id;
    }
}
