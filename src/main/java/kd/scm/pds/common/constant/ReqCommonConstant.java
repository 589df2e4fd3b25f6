package kd.scm.pds.common.constant;

import kd.sdk.annotation.SdkPublic;

/**
 * <p>业务申请引用采购申请常量
 * 
 */
@SdkPublic
public interface ReqCommonConstant {

    /**
     * 年度框架明细分录标识
     */
    String YEARENTRY = "entryentityyear";

    /**
     * 年度框架协议编号
     */
    String YEARAPPLY = "applyno11";

    /**
     * 非年度框架明细分录标识
     */
    String NOTYEARENTRY = "entryentitynotyear";

    /**
     * 相应指标
     */
    String INDICATE = "indicate1";

    /**
     * 非年度框架协议编号
     */
    String NOTYEARAPPLY = "applyno";

    /**
     * 项目编号
     */
    String PROJECTNO = "projectno";

    /**
     * 中标供应商
     */
    String SUPPLIERNAMETEXT = "suppliernametext";
    
    /**
     * 特殊原因
     */
    String SPECIALREASON = "specialreason";
    
    /**
     * 采购负责人
     */
    String PURCHASERS = "purchasers";
    
    /**
     * 申请人
     */
    String APPLYUSER = "applyuser";
    
    /**
     * 申请单位
     */
    String REQORG = "reqorg";
    
    /**
     * 申请部门
     */
    String APPLYDEPT = "applydept";
    
    /**
     * 采购申请原始单据编号
     */
    String ECPNO = "ecpno";

    // 协议集中_寻源业务协议
    /**
     * 依据
     */
    public static final String SRCEMOTION = "srcemotion";
    /**
     * 签约周期
     */
    public static final String SIGNINGCYCLE = "signingcycle";

}
