/*
 * Maps negotiation methods to codes "1" to "4": online bargaining, offline bargaining by item,
 * offline bargaining by package, and online bidding. Labels are resolved through the bridge when
 * read.
 */
package kd.scm.pds.common.enums;

import kd.scm.pds.common.bridge.MultiLangEnumBridge;
import kd.sdk.annotation.SdkPublic;

/**
 * 谈判方式
 */
@SdkPublic
public enum SrcNegotiatetypeEnums {

    ONLINE(new MultiLangEnumBridge("线上议价", "SrcNegotiatetypeEnums_0", "scm-pds-common"),"1"),
    OFFLINE_PURLIST(new MultiLangEnumBridge("线下议价(标的)", "SrcNegotiatetypeEnums_1","scm-pds-common"),"2"),
    OFFLINE_PACKAGE(new MultiLangEnumBridge("线下议价(标段)", "SrcNegotiatetypeEnums_2","scm-pds-common"),"3"),
    ONLINE_VIE(new MultiLangEnumBridge("电子竞价", "SrcNegotiatetypeEnums_3", "scm-pds-common"), "4");

    private MultiLangEnumBridge bridge;

    private String value;


    private SrcNegotiatetypeEnums(MultiLangEnumBridge bridge, String value) {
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
     * Returns the label of the constant whose code equals value. Unmatched codes and null fall
     * back to ONLINE's label rather than an empty string; for example, "5" gives the
     * online-bargaining label.
     */
    public static String getNameByValue(String value){
        for (SrcNegotiatetypeEnums negotiateTypeEnum: SrcNegotiatetypeEnums.values()) {
            if(negotiateTypeEnum.getValue().equals(value)){
                return negotiateTypeEnum.getName();
            }
        }
        return ONLINE.getName();
    }
}
