/*
 * Maps the single-letter status codes "A" to "I", plus "0", to localized labels; getEnums turns a
 * stored code back into a constant and falls back to UNKNOW.
 */
package kd.scm.pds.common.enums;

import java.util.Objects;

import kd.scm.pds.common.bridge.MultiLangEnumBridge;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public enum SrcVieStatusEnums {
    ENROLMENT(new MultiLangEnumBridge("报名中", "SrcVieStatusEnums_0", "scm-pds-common"),"A"),
    BEENEXAMINED(new MultiLangEnumBridge("竞价准备", "SrcVieStatusEnums_1", "scm-pds-common"),"B"),
    BIDDING(new MultiLangEnumBridge("竞价中", "SrcVieStatusEnums_2", "scm-pds-common"),"C"),
    EVALUATING(new MultiLangEnumBridge("竞价已结束", "SrcVieStatusEnums_3", "scm-pds-common"),"D"),
    CONFIRMED(new MultiLangEnumBridge("已定标", "SrcVieStatusEnums_4", "scm-pds-common"),"E"),
    EXECUTED(new MultiLangEnumBridge("已执行", "SrcVieStatusEnums_5", "scm-pds-common"),"F"),
    END(new MultiLangEnumBridge("已作废", "SrcVieStatusEnums_6", "scm-pds-common"),"G"),
    PAUSED(new MultiLangEnumBridge("已暂停", "SrcVieStatusEnums_7", "scm-pds-common"),"H"),
    DEADLINE(new MultiLangEnumBridge("报名截止", "SrcVieStatusEnums_8", "scm-pds-common"),"I"),
    UNKNOW(new MultiLangEnumBridge("其他", "SrcVieStatusEnums_9", "scm-pds-common"),"0");
    private MultiLangEnumBridge bridge;
    private String value;

    SrcVieStatusEnums(MultiLangEnumBridge bridge, String value) {
        this.bridge = bridge;
        this.value = value;
    }

    public String getName() {
        // The label comes from the bridge's loadKDString on each call rather than being stored on
        // the constant.
        return bridge.loadKDString();
    }
    public String getValue(){
        return this.value;
    }

    /**
     * Unlike the instance getName, this returns the constant's identifier, not its label; for
     * example "C" gives "BIDDING". It returns null when no code matches, including a null
     * argument, because every stored code is non-null.
     */
    public static String getName(String value){
        SrcVieStatusEnums[] vieStatusEnums = values();
        for (SrcVieStatusEnums vieStatusEnum : vieStatusEnums) {
            if(Objects.equals(vieStatusEnum.getValue(),value)){
                return vieStatusEnum.name();
            }
        }
        return null;
    }
    /**
     * Same scan as getName(String), but a miss returns UNKNOW instead of null, so "Z" or null both
     * yield UNKNOW, as does the real code "0".
     */
    public static SrcVieStatusEnums getEnums(String value){
        SrcVieStatusEnums[] vieStatusEnums = values();
        for (SrcVieStatusEnums vieStatusEnum : vieStatusEnums) {
            if(Objects.equals(vieStatusEnum.getValue(),value)){
                return vieStatusEnum;
            }
        }
        return UNKNOW;
    }

}
