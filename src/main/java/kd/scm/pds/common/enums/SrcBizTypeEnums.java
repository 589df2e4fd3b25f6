/*
 * Lists five business types, each a multilingual label paired with a code from "C021501" to
 * "C021505". The labels spell out which of negotiation, signing and purchasing are done jointly or
 * separately.
 */
package kd.scm.pds.common.enums;

import kd.scm.pds.common.bridge.MultiLangEnumBridge;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public enum SrcBizTypeEnums {

    BIZTYPE1(new MultiLangEnumBridge("统谈统签统购", "SrcBizTypeEnums_0", "scm-pds-common"),"C021501"),
    BIZTYPE2(new MultiLangEnumBridge("统谈统签分购", "SrcBizTypeEnums_1","scm-pds-common"),"C021502"),
    BIZTYPE3(new MultiLangEnumBridge("统谈分签分购", "SrcBizTypeEnums_2","scm-pds-common"),"C021503"),
    BIZTYPE4(new MultiLangEnumBridge("联谈联签分购", "SrcBizTypeEnums_3", "scm-pds-common"), "C021504"),
    BIZTYPE5(new MultiLangEnumBridge("分谈分签分购", "SrcBizTypeEnums_4", "scm-pds-common"), "C021505");

    private MultiLangEnumBridge bridge;

    private String value;


    private SrcBizTypeEnums(MultiLangEnumBridge bridge, String value) {
        this.bridge = bridge;
        this.value = value;
    }

    /**
     * The label is reloaded through the bridge on each call.
     */
    public String getName() {
        return bridge.loadKDString();
    }

    public String getValue() {
        return value;
    }

}
