/*
 * Lists the invitation supplier types. Each has a localized display name from a multi-language
 * bridge and a code from "1" to "3" that serves as the stored value.
 */
package kd.scm.pds.common.inviteenum;

import kd.scm.pds.common.bridge.MultiLangEnumBridge;

/**
 * 邀请供应商类型
 */
public enum SupplierTypeEnum {
    QUALIFIED(new MultiLangEnumBridge("合格供应商","SupplierTypeEnum_0","scm-pds-common"),"1"),
    TEMPORARY(new MultiLangEnumBridge("临时供应商","SupplierTypeEnum_1","scm-pds-common"),"2"),
    SPECIAL(new MultiLangEnumBridge("特殊供应商","SupplierTypeEnum_2","scm-pds-common"),"3");
    private MultiLangEnumBridge bridge;
    private String value;

    SupplierTypeEnum(MultiLangEnumBridge bridge,String value) {
        this.bridge=bridge;
        this.value=value;
    }

    public String getName(){
        // The name is loaded from the bridge on every call rather than held in the enum.
        return bridge.loadKDString();
    }

    public String getValue(){
        return value;
    }
}
