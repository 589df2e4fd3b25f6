/*
 * Collects the property and field keys used by document components. These cover entry names and
 * common fields such as id, number, bill status and supplier. They also cover template and content
 * fields for the document, email, message and push channels, the audit operation keys, and tender
 * bill fields such as publisher and stop-bid date. ENTRY, for example, is the entry collection
 * that the winning-rate check clears and refills in its component data. Several values repeat keys
 * declared in other constant interfaces, such as "biznode" and "bizobject", so the same string can
 * be reached through either name.
 */
package kd.scm.pds.common.constant;

import kd.sdk.annotation.SdkPublic;

/**
 * Description: 单据组件中实体属性或字段
 */
@SdkPublic
public interface PdsDocConstant {

    /** 分录（子实体） **/
    public static final String ENTRY = "entryentity";
    /** 子供应商分录（子实体） **/
    public static final String ENTRYSUPPLIER = "entrysupplier";
    /** 内容分录 */
    public static final String ENTRYCONTENT = "contententry";

    /** 主键 */
    public static final String ID = "id";
    /** 名称 */
    public static final String NAME = "name";
    /** 编码 **/
    public static final String NUMBER = "number";
    /** 单据编号 **/
    public static final String BILLNO = "billno";
    /** 单据状态 **/
    public static final String BILLSTSTUS = "billstatus";
    /** 内容 **/
    public static final String CONTENT = "content";

    /**
     * Shares the ap ending with the two tab keys below, and is a separate key from CONTENT and the
     * *_CNT text fields.
     */
    public static final String AP_HTML = "htmlap";

    /** 供应商 **/
    public static final String SUPPLIER = "supplier";
    /** 结果 **/
    public static final String RESULT = "result";
    /** 项目 **/
    public static final String PROJECT = "project";

    /**
     * Kept distinct from PROJECT; the two keys are not interchangeable when reading or writing a
     * value.
     */
    public static final String ENTRY_PROJECT = "entryproject";

    /**
     * Separate from SUPPLIER and ENTRYSUPPLIER; each of the three names its own field.
     */
    public static final String LETTERSUPPLIER = "lettersupplier";

    /** 业务对象 **/
    public static final String BIZOBJRCT = "bizobject";
    /** 业务节点 **/
    public static final String BIZNODE = "biznode";
    /** 父ID **/
    public static final String PARENTID = "parentid";
    /** 发送方式 **/
    public static final String SENDTYPE = "sendtype";
    /** 单据行状态 **/
    public static final String ENTRYSTATUS = "entrystatus";
    /** 页签 **/
    public static final String TABAP = "tabap";
    /**
     * A second tab key next to TABAP; the two are different keys, and one cannot stand in for the
     * other.
     */
    public static final String TABAP_1 = "tabap1";
    /** 引用单据页签 **/
    public static final String DOCTABPAGE = "doctabpage";
    /** 文档模板 */
    public static final String DOC_TPL = "doctpl";
    /** 邮件模板 */
    public static final String EMAIL_TPL = "emailtpl";
    /** 站内信模板 */
    public static final String MESSAGE_TPL = "messagetpl";
    /** 推送模板 */
    public static final String TPL = "soundtpl";
    /** 文档文本 */
    public static final String DOC_CNT = "doccontent";
    /** 邮件文本 */
    public static final String EMAIL_CNT = "emailcontent";
    /** 站内信文本 */
    public static final String MESSAGE_CNT = "messagecontent";
    /** 推送文本 */
    public static final String CNT = "soundcontent";
    /** 引用pageid */
    public static final String PAGEID_FLAG = "docpageIds";
    /** 审核 **/
    public static final String AUDIT = "audit";
    /** 反审核 **/
    public static final String UNAUDIT = "unaudit";
    /** 投标附件 */
    public static final String ATTACHMENT = "bidattach";
    /** 标包文件类型 */
    public static final String PACK_FILE_TYPE = "packfiletype";
    /** 标包 */
    public static final String PACKAGE = "package";
    
    // 招标单
    /**
     * 发布人
     */
    public static final String  PUBLISHER       = "publisher";
    /**
     * 发布人电话
     */
    public static final String  PUBLISHERPHONE       = "publisherphone";
    /**
     * 截止日期
     */
    public static final String  STOPBIDDATE       = "stopbiddate";
    /**
     * 开标时间
     */
    public static final String  OPENDATE       = "opendate";
    /**
     * 邮箱
     */
    public static final String EMAIL = "email";
    /**
     * 电话
     */
    public static final String PHONE = "phone";
    /**
     * 只显示中标明细
     */
    public static final String ONLYSHOWWINDETAIL = "onlyshowwindetail";

    /**
     * 预览只显示中标明细
     */
    public static final String PREONLYSHOWWINDETAIL = "preonlyshowwindetail";

}
