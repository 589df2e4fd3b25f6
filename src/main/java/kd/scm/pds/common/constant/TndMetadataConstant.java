package kd.scm.pds.common.constant;

import kd.sdk.annotation.SdkPublic;

/**
 * 采购管理常量
 *
 */

@SdkPublic
public interface TndMetadataConstant {

    /* 投标申请 */
    String TND_APPLY = "tnd_apply";
    /* 投标邀请函 */
    String TND_BIDENROLL = "tnd_bidenroll";
    /* 采购邀请函 */
    String TND_INVITELETTER = "tnd_inviteletter";
    /* 电子采购邀请函 */
    String SRC_INVITELETTER = "src_inviteletter";
    /* 拒绝邀请 */
    String TND_REFUSEINVITE = "tnd_refuseinvite";
    /* 文档下载 */
    String TND_DOWNLOAD = "tnd_download";
    /* 报价参与 */
    String TND_QUOTE = "tnd_quote";
    /* 报价单 */
    String TND_QUOTEBILL = "tnd_quotebill";
    /* 报价查看 */
    String TND_QUOTEQUERY = "tnd_quotequery";
    /* 报价投标阅读器 */
    String TND_QUOTETOOL = "tnd_quotetool";
    /* 投标参与 */
    String TND_TENDER = "tnd_tender";
    /* 投标单 */
    String TND_TENDERBILL = "tnd_tenderbill";
    /* 多轮报价单 */
    String TND_MULTIQUOTE = "tnd_multiquote";
    /* 议价参与  */
    String TND_NEGOTIATE = "tnd_negotiate";
    /* 议价单 */
    String TND_NEGOTIATEBILL = "tnd_negotiatebill";
    /* 候选通知书*/
    String TND_CANDIDATE = "tnd_candidate";
    /* 电子采购候选通知书*/
    String SRC_CANDIDATE = "src_candidate";
    /* 感谢信*/
    String TND_THANKLETTER = "tnd_thankletter";
    /* 电子采购感谢信*/
    String SRC_THANKLETTER = "src_thankletter";
    /* 中标通知书 */
    String TND_WINNOTICE = "tnd_winnotice";
    /* 电子采购中标通知书 */
    String SRC_WINNOTICE = "src_winnotice";
    /* 投标澄清 */
    String TND_CLARIFY = "tnd_clarify";
    /* 发出澄清 */
    String TND_QUERY = "tnd_query";
    /* 接受澄清 */
    String TND_QUESTION = "tnd_question";
    /* 回复澄清 */
    String TND_REPLY = "tnd_reply";
    /* 向我付款 */
    String TND_PAYMANAGE = "tnd_paymanage";
    /* 付款报表 */
    String TND_PAYMENT = "tnd_payment";
    /* 费用承担 */
    String TND_INVITECONFIRM = "tnd_inviteconfirm";
    /* 投标审批表模板 */
    String TND_BIDCARDTPL = "tnd_bidcardtpl";
    /* 投标综合单模板 */
    String TND_BIDBILLCOMPTPL = "tnd_bidbillcomptpl";
    /* 投标审批表分录模板 */
    String TND_BIDCARDENTRYTPL = "tnd_bidcardentrytpl";
    /* 投标确认价格 */
    String TND_PRICECONFIRM = "tnd_priceconfirm";
    /* 投标确认价格（结论表）*/
    String TND_PRICECONFIRM_CFM = "tnd_priceconfirm_cfm";

    /* 历史标书信息 */
    String TND_BIDDOC_SRC = "tnd_biddoc_src";
    /* 供应商标书信息 */
    String TND_BIDDOC_TND = "tnd_biddoc_tnd";
    /* 投标项目 */
    String TND_PROJECT = "tnd_project";
    /* 投标审批表*/
    String TND_PROJECT_CARD = "tnd_project_card";
    /* 投标任务 */
    String TND_PROJECT_TASK = "tnd_project_task";
    /* 开标一览表 */
    String TND_VIE_ONLINE = "tnd_vie_online";
    /* 技术评审 */
    String TND_VIEANALYZE = "tnd_vieanalyze";
    
    /* 调整物料明细 */
    String TND_VIE_DETAILF7 = "tnd_vie_detailf7";
    
    /* 投标变更 */
    String TND_BIDCHANGE = "tnd_bidchange";
    /* 开标一览表 */
    String TND_VIE_ATTACHMENT = "tnd_vie_attachment";
    /* 投标单增加批复号 */
    String TND_TENDERBILLF7 = "tnd_tenderbillf7";

    /* 自助报名 */
    String TND_REGEXPERT = "tnd_regexpert";
    /* 加密文件参数 */
    String TND_SUPENCRYPTDETAIL = "tnd_supencryptdetail";
    /* 标书查看 */
    String TND_BIDDOC_QUERY = "tnd_biddoc_query";
    /* 费用审批 */
    String TND_COSTDETAIL = "tnd_costdetail";
    /* 供应商业务操作日志记录 */
    String TND_BIZOPERATELOG = "tnd_bizoperatelog";
    /* 开评标消息 */
    String TND_VIEMESSAGE = "tnd_viemessage";
    /* 清标拒绝 */
    String TND_PRICECLARIFY = "tnd_priceclarify";
    
    
    /* 注册管理 */
    String TND_EXPERTREG = "tnd_expertreg";
    /* 注册信息登记 */
    String TND_REGISTERSTATUS = "tnd_registerstatus";
    /* 注册完成 */
    String TND_REGFINISH = "tnd_regfinish";
    
    /* 专家准入申请 */
    String TND_APTITUDE = "tnd_aptitude";
}
