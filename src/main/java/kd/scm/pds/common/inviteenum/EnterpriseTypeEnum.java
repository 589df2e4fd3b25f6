/*
 * Maps supplier enterprise-nature codes "1" to "6" to localized display names, with each
 * constant's name resolved through its MultiLangEnumBridge on every getName call. getNames turns a
 * set of codes into one labelled, comma-separated string.
 */
package kd.scm.pds.common.inviteenum;

import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.bridge.MultiLangEnumBridge;

/**
 * 供应商企业性质
 */
public enum EnterpriseTypeEnum {
    CORPORATION(new MultiLangEnumBridge("法人企业","EnterpriseTypeEnum_0","scm-pds-common"),"1"),
    NON_CORPORATION(new MultiLangEnumBridge("非法人企业","EnterpriseTypeEnum_1","scm-pds-common"),"2"),
    NON_ENTERPRISE(new MultiLangEnumBridge("非企业单位","EnterpriseTypeEnum_2","scm-pds-common"),"3"),
    INDIVID(new MultiLangEnumBridge("个人","EnterpriseTypeEnum_3","scm-pds-common"),"4"),
    CORPORATION_HMT(new MultiLangEnumBridge("法人（港澳台）","EnterpriseTypeEnum_7","scm-pds-common"),"5"),
    OVERSEA(new MultiLangEnumBridge("境外供应商","EnterpriseTypeEnum_5","scm-pds-common"),"6");
    private MultiLangEnumBridge bridge;
	private String  value;



    EnterpriseTypeEnum(MultiLangEnumBridge bridge,String value) {
    	 this.bridge=bridge;
    	 this.value=value;
    }

    public String getName(){
        return  bridge.loadKDString();
    }
    
    public String getValue(){
        return  value;
    }

    /**
     * Returns null for a null or empty set. Otherwise it walks the constants in declaration order,
     * so the output follows enum order rather than set order, and codes matching no constant are
     * ignored. For {"4","1"} the result is the prefix label, then the CORPORATION name, a comma
     * and the INDIVID name.
     */
    public static String getNames(Set<String> values){
        if(null==values || values.size()==0){
            return null;
        }
        StringBuilder sb = new StringBuilder(ResManager.loadKDString("主体性质:","EnterpriseTypeEnum_6","scm-pds-common"));
        for (EnterpriseTypeEnum value : EnterpriseTypeEnum.values()) {
            if(values.contains(value.getValue())){
                sb.append(value.getName());
                sb.append(',');
            }
        }
        // 无匹配的类型时没有结尾逗号可去
        int lastComma = sb.toString().lastIndexOf(',');
        if (lastComma < 0) {
            return sb.toString();
        }
        // Cutting at the last comma drops only the separator appended after the final matched
        // name.
        return sb.substring(0,lastComma);
    }
}
