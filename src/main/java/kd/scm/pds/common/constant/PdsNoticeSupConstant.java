/*
 * Holds the string keys used by the notice-letter feature: field, entry and control identifiers,
 * the four send-type codes, template, editor and parameter keys, tree-node prefixes and supplier
 * tree keys. As interface fields they are implicitly public static final, and because literals
 * initialise them they are compile-time constants that the compiler copies into each class using
 * them, so a changed value takes effect there only after recompiling. Each *_TREEKEY value is its
 * PREFIX_ value followed by "Sup", for example "win" gives "winSup". Values are compared as
 * case-sensitive text, so PORTALSUPPLIER and ENTRY_SUPPLIER, which both hold "portalsupplier", are
 * interchangeable in any equals or switch test.
 */
package kd.scm.pds.common.constant;

import kd.sdk.annotation.SdkPublic;

/**
 * Description 采购通知函
 * 
 */
@SdkPublic
public interface PdsNoticeSupConstant {

    /**
     * Holds "lettersentry", a different key from SUPPLIERENTRY and PORTALSUPPLIER, so the three
     * entry names cannot stand in for one another.
     */
    String LETTERSENTRY = "lettersentry";

    /**
     * 内部供应商表格
     */
    String PORTALSUPPLIER = "portalsupplier";

    /**
     * 供应商类型
     */
    String LETTERSSUPPLIERTYPE = "letterssuppliertype";

    /**
     * 供应商名称
     */
    String LETTERSSUPPLIER = "letterssupplier";

    /**
     * 外部供应商表格
     */
    String SUPPLIERENTRY = "supplierentry";

    /**
     * 供应商名称
     */
    String SUPPLIERNAME = "name";

    /**
     * 发送类型
     */
    String SENDTYPE = "sendtype";

    /**
     * 供应商字段
     */
    String SUPPLIER = "supplier";

    /**
     * 发送通知函类型-门户
     */
    String MAILTYPE_PORTAL = "portal";

    /**
     * 发送通知函类型-邮箱
     */
    String MAILTYPE_EMAIL = "email";

    /**
     * 发送通知函类型-短信
     */
    String MAILTYPE_SMS = "sms";

    /**
     * 发送通知函类型-传真
     */
    String MAILTYPE_FS = "fs";

    /**
     * 模板字段
     */
    String TPL_DOC = "doctpl";

    /**
     * 模板字段
     */
    String TPL_SMS = "messagetpl";

    /**
     * 模板字段
     */
    String TPL_EMAIL = "emailtpl";

    /**
     * 模板字段
     */
    String TPL_FS = "soundtpl";

    /**
     * 在线编辑器字段
     */
    String EDIT_DOC = "portalcontent";

    /**
     * 在线编辑器字段
     */
    String EDIT_EMAIL = "emailcontent";

    /**
     * 在线编辑器字段
     */
    String EDIT_SMS = "smscontent";

    /**
     * 在线编辑器字段
     */
    String EDIT_FS = "fscontent";

    /**
     * 供应商表格字段
     */
    String ENTRY_SUPPLIER = "portalsupplier";

    /**
     * 门户Pageids字段
     */
    String PAGEID_FLAG = "docpageIds";

    /**
     * 门户参数字段
     */
    String PARAM_PORTAL = "portalparamjson";

    /**
     * 邮件参数字段
     */
    String PARAM_EMAIL = "emailparamjson";

    /**
     * 短信无参数字段
     */
    String PARAM_SMS = "smsparamjson";

    /**
     * 传真无参数字段
     */
    String PARAM_FS = "fsparamjson";

    /**
     * 在线编辑器容器字段
     */
    String RICHTEXTEDITORAP = "richtexteditorap";

    /**
     * 在线编辑器内容
     */
    String CONTENT = "content";

    /**
     * field
     */
    String FIELD = "field";

    /**
     * billtype
     */
    String BILLTYPE = "billtype";

    /**
     * TREEVIEWAP, SUBFIX_TAB and TABPAGEAP are plain control keys; "tabpageap" is the same text as
     * TemplateConstant.TABPAGEAP, so either constant matches the same control key.
     */
    String TREEVIEWAP = "treeviewap";

    String SUBFIX_TAB = "tab";

    String TABPAGEAP = "tabpageap";

    String ADDRESS = "address";

    String ADDRESSID = "addressid";

    String CCID = "ccid";

    String SCCID = "sccid";

    String PHONENUMBER = "phonenumber";

    String WORKNUMBER = "worknumber";

    /**
     * The title keys start with send-type codes: "fstitle", "portaltitle" and "emailtitle" begin
     * with MAILTYPE_FS, MAILTYPE_PORTAL and MAILTYPE_EMAIL, and no title key here starts with
     * "sms".
     */
    String FSTITLE = "fstitle";

    String PORTALTITLE = "portaltitle";

    String EMAILTITLE = "emailtitle";

    String SUPPLIERID = "supplierid";

    String ISSEND = "issend";

    String MAINSEND = "mainsend";

    String ISUPDATE = "isupdate";

    String PARAM = "param";

    /**
     * EMAIL holds "email", the same text as MAILTYPE_EMAIL, so a test for one also matches the
     * other.
     */
    String EMAIL = "email";

    String PHONE = "phone";

    /**
     * SMSSTATUS, EMAILSTATUS, ENTRYSTATUS and CFMSTATUS are separate status keys; "entrystatus" is
     * also the value of SrcPurlistConstant.ENTRYSTATUS.
     */
    String SMSSTATUS = "smsstatus";

    String EMAILSTATUS = "emailstatus";

    String ENTRYSTATUS = "entrystatus";

    String CFMSTATUS = "cfmstatus";

    String ENTRY_LINKMAN = "entry_linkman";

    String ISDEFAULT_LINKMAN = "isdefault_linkman";

    String CONTACTPERSON = "contactperson";

    String CONTACTPERSONPOST = "contactpersonpost";

    String MOBILE = "mobile";

    String LINKMAN = "linkman";

    String DUTY = "duty";

    String SUPLETTERSTYPE = "supletterstype";

    String ENTRYPROJECT = "entryproject";

    String BAR_SENDEMAIL = "bar_sendemail";

    String BAR_BUILDMSG = "bar_buildmsg";

    String SAVEPARENT = "saveparent";

    /**
     * SEND holds "send", which is also the start of SENDTYPE's "sendtype"; a startsWith test would
     * match both, while equals matches only SEND.
     */
    String SEND = "send";

    String RESEND = "resend";

    /**
     * LETTERSTYPE ("letterstype") and SUPLETTERSTYPE ("supletterstype") differ only by the leading
     * "sup", and LETTERSSUPPLIERTYPE is a third, separate key.
     */
    String LETTERSTYPE = "letterstype";

    /**
     * 中标通知书树节点前缀
     */
    String PREFIX_WIN = "win";
    /**
     * 后备供应商通知函树节点前缀
     */
    String PREFIX_BACKUP = "backup";
    /**
     * 未中标通知书树节点前缀
     */
    String PREFIX_FAIL = "fail";
    /**
     * 投标邀请函树节点前缀
     */
    String PREFIX_INVITE = "invite";
    /**
     * 培养通知函树节点前缀
     */
    String PREFIX_CULTIVATE = "cultivate";
    /**
     * 拟入围通知函树节点前缀
     */
    String PREFIX_PREWIN = "prewin";

    /**
     * 中标通知函供应商KEY
     */
    String WINSUP_TREEKEY = "winSup";
    /**
     * 后备供应商通知函供应商KEY
     */
    String BACKUPSUP_TREEKEY = "backupSup";
    /**
     * 未中标通知函供应商KEY
     */
    String FAILSUP_TREEKEY = "failSup";
    /**
     * 投标邀请函供应商KEY
     */
    String INVITESUP_TREEKEY = "inviteSup";

    /**
     * 培养通知函供应商KEY
     */
    String CULTIVATE_TREEKEY = "cultivateSup";

    /**
     * 拟入围通知函供应商KEY
     */
    String PREWIN_TREEKEY = "prewinSup";

    /**
     * 标题
     */
    String TITLE = "title";

    /**
     * 采购人
     */
    String PURPUBLISHER = "purpublisher";

    /**
     * 抄送人
     */
    String COPYPEOPLE = "copypeople";

    /**
     * 项目ID
     */
    String FBASEDATAID = "fbasedataid";

    /**
     * 新供应商标识字段
     */
    String NOTICESUPPLIER_ISNEW = "noticesupplier_isnew";
}
