/*
 * Collects the string keys for supplier letters and their delivery. These include five delivery
 * channels, each with keys for its template, content, parameter JSON and title, along with field,
 * toolbar and tree-node names and six business types. The static methods build lookup structures
 * from these constants: arrays of business and template types, the set of tree keys, and two maps
 * between PdsLettersTypeEnum values and the business-type strings. Each method allocates a fresh
 * array, set or map on every call, so a caller may change the result without affecting later
 * calls. Static interface methods are not inherited by implementing classes and are called through
 * PdsMessageConstant.
 */
package kd.scm.pds.common.constant;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.scm.pds.common.enums.PdsLettersTypeEnum;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface PdsMessageConstant {

	public static final String SEND_PORTAL = "portal";// 门户
	public static final String SEND_MESSAGE = "message";// 消息中心
	/**
	 * SEND_EMAIL and EMAIL, declared further down, hold the same string. Code that compares a
	 * value against either constant cannot tell which one was meant.
	 */
	public static final String SEND_EMAIL = "email";// 邮件
	public static final String SEND_YZJ = "yzj";// 云之家
	public static final String SEND_WEIXIN = "weixin";// 企业微信

	/**
	 * Each template key is the channel's send value plus tpl. The content, parameter and title
	 * keys below follow the same channel-plus-suffix pattern, with paramjson for parameters, so
	 * for example the email channel uses emailtpl, emailcontent, emailparamjson and emailtitle.
	 */
	public static final String TPL_PORTAL = "portaltpl";// 门户Tpl ID
	public static final String TPL_MESSAGE = "messagetpl";// 消息中心Tpl ID
	public static final String TPL_EMAIL = "emailtpl";// 邮件Tpl ID
	public static final String TPL_YZJ = "yzjtpl";// 云之家Tpl ID
	public static final String TPL_WEIXIN = "weixintpl";// 微信Tpl ID

	public static final String CONTENT_PORTAL = "portalcontent";// 门户内容
	public static final String CONTENT_EMAIL = "emailcontent";// 邮件内容
	public static final String CONTENT_MESSAGE = "messagecontent";// 消息中心内容
	public static final String CONTENT_YZJ = "yzjcontent";// 云之家内容
	public static final String CONTENT_WEIXIN = "weixincontent";// 微信内容

	public static final String PARAM_PORTAL = "portalparamjson";// 门户参数
	public static final String PARAM_EMAIL = "emailparamjson";// 邮件参数
	public static final String PARAM_MESSAGE = "messageparamjson";// 消息中心参数
	public static final String PARAM_YZJ = "yzjparamjson";// 云之家参数
	public static final String PARAM_WEIXIN = "weixinparamjson";// 微信参数

	public static final String TITLE_PORTAL = "portaltitle";// 门户标题
	public static final String TITLE_MESSAGE = "messagetitle";// 消息中心标题
	public static final String TITLE_EMAIL = "emailtitle";// 邮件标题
	public static final String TITLE_YZJ = "yzjtitle";// 云之家标题
	public static final String TITLE_WEIXIN = "weixintitle";// 微信标题
	public static final String TITLE = "title";// 工单标题
	public static final String RICHTEXTEDITORAP = "richtexteditorap";// 富文本
	public static final String CONTENT = "content";// 正文
	public static final String FIELD = "field";// 字段
	public static final String BILLTYPE = "billtype";// 单据类型
	public static final String LETTERSENTRY = "lettersentry";// 书信明细
	public static final String PORTALSUPPLIER = "portalsupplier";// 门户供应商
	public static final String LETTERSSUPPLIERTYPE = "letterssuppliertype";// 供应商来源
	public static final String LETTERSSUPPLIER = "letterssupplier";// 供应商id
	public static final String SUPPLIERENTRY = "supplierentry";// 供应商分录
	public static final String SUPPLIERNAME = "name";// 供应商名称
	public static final String SUPPLIER = "supplier";// 供应商(工单)
	public static final String PAGEID_FLAG = "docpageIds";//pagecach各节点标识
	public static final String SENDTYPE = "sendtype";// 发送类型
	public static final String TREEVIEWAP = "treeviewap";// 供应商信息树
	public static final String SUBFIX_TAB = "tab";// 页签参数后缀id_tab
	public static final String TABPAGEAP = "tabpageap";// 标签页组件
	public static final String ADDRESS = "address";// 地址
	public static final String ADDRESSID = "addressid";// 地址
	public static final String CCID = "ccid";// 厂商ID
	public static final String SCCID = "sccid";// 工商主体ID
	public static final String PHONENUMBER = "phonenumber";// 电话
	public static final String WORKNUMBER = "worknumber";// 联系电话
	public static final String SUPPLIERID = "supplierid";// 供应商ID
	
	public static final String ISSEND = "issend";// 是否已发送
	public static final String MAINSEND ="mainsend";
	public static final String ISUPDATE = "isupdate";// 是否需要重发
	public static final String PARAM = "param";// 正文参数
	public static final String EMAIL = "email";// 邮箱
	public static final String PHONE = "phone";// 电话
	public static final String ENTRYSTATUS = "entrystatus";// 发送状态
	/**
	 * The channel status keys declared here cover message, email, yzj and weixin, alongside the
	 * overall ENTRYSTATUS.
	 */
	public static final String MESSAGESTATUS = "messagestatus";// 发送状态
	public static final String EMAILSTATUS = "emailstatus";// 发送状态
	public static final String YZJSTATUS = "yzjstatus";// 发送状态
	public static final String WEIXINSTATUS = "weixinstatus";// 发送状态
	public static final String ENTRY_LINKMAN = "entry_linkman";// 联系人
	public static final String ISDEFAULT_LINKMAN = "isdefault_linkman";// 是否默认
	public static final String CONTACTPERSON = "contactperson";// 联系人
	public static final String CONTACTPERSONPOST = "contactpersonpost";// 职位
	public static final String MOBILE = "mobile";// 手机
	public static final String LINKMAN = "linkman";// 联系人
	public static final String DUTY = "duty";// 职责
	
	public static final String SUPLETTERSTYPE = "supletterstype";// 供应商书信类型
	

	public static final String ENTRYPROJECT = "entryproject";// 明细信息

	public static final String BAR_SENDEMAIL = "bar_sendemail";// 发送邮件
	public static final String BAR_BUILDMSG = "bar_buildmsg";// 生成消息
	public static final String SAVEPARENT = "saveparent";// AP - 是否聚合页
	public static final String SEND = "send";// AP - 发送
	public static final String RESEND = "resend";// AP - 重发
	public static final String BUILDMSG = "buildmsg";// 消息生成动作

	public static final String LETTERSTYPE = "letterstype";// 书信类型
	/**
	 * These six values are the business types returned by BIZ_TYPES. The two maps at the end of
	 * the interface translate them to and from letter types.
	 */
	public static final String BIZ_INVITE = "invite";// 意向通知
	public static final String BIZ_WIN = "win";// 中标
	public static final String BIZ_BACKUP = "backup";// 备选
	public static final String BIZ_FAIL = "fail";// 落标
	public static final String BIZ_CULTIVATE = "cultivate";// 培养
	public static final String BIZ_PREWIN = "prewin";// 暂定
	
	/**
	 * Each of the six tree keys ends in Sup. TREEKEY_CULTIVATE keeps that suffix in its value even
	 * though its constant name does not.
	 */
	public static final String TREEKEY_WINSUP = "winSup";// 中标
	public static final String TREEKEY_BACKUPSUP = "backupSup";// 备选
	public static final String TREEKEY_FAILSUP = "failSup";// 落标
	public static final String TREEKEY_INVITESUP = "inviteSup";// 意向通知
	public static final String TREEKEY_CULTIVATE = "cultivateSup";// 培养
	public static final String TREEKEY_PREWIN = "prewinSup";// 暂定

	public static final String PURPUBLISHER = "purpublisher";//采购员
	public static final String COPYPEOPLE = "copypeople";//抄送人
	public static final String FBASEDATAID = "fbasedataid";
	public static final String NOTICESUPPLIER_ISNEW = "noticesupplier_isnew";

	/**
	 * 数字编码业务参数
	 */
	public static String[] BIZ_TYPES() {
		// Lists all six business types, with invite first and fail just before prewin. Writing
		// into the returned array changes no shared state.
		return new String[] { BIZ_INVITE, BIZ_WIN, BIZ_BACKUP, BIZ_CULTIVATE, BIZ_FAIL, BIZ_PREWIN };
	}

	public static String[] INVITE_TYPES() {
		// Returns a one-element array holding only the invite type, in the same array form as the
		// other type lists.
		return new String[] { BIZ_INVITE };
	}

	/**
	 * 竞价定标业务参数
	 */
	public static String[] DECISION_TYPES() {
		// Uses the same order as BIZ_TYPES with invite removed, so it has five entries, from win
		// through prewin.
		return new String[] { BIZ_WIN, BIZ_BACKUP, BIZ_CULTIVATE, BIZ_FAIL, BIZ_PREWIN };
	}

	/**
	 * 业务参数对应的书信模板参数
	 */
	public static String[] TPL_TYPES() {
		// The order here is portal, email, message, yzj, weixin, which differs from the
		// declaration order above, where message comes before email. A caller indexing by position
		// gets emailtpl at index 1.
		return new String[] { TPL_PORTAL, TPL_EMAIL, TPL_MESSAGE, TPL_YZJ, TPL_WEIXIN };
	}

	/**
	 * Builds a new HashSet of the six tree keys. A HashSet keeps no insertion order, so iterating
	 * it does not follow the order of the add calls.
	 */
	public static Set<String> TREE_KEYS() {
		Set<String> TREE_KEYS = new HashSet<String>();
		TREE_KEYS.add(TREEKEY_WINSUP);
		TREE_KEYS.add(TREEKEY_FAILSUP);
		TREE_KEYS.add(TREEKEY_BACKUPSUP);
		TREE_KEYS.add(TREEKEY_INVITESUP);
		TREE_KEYS.add(TREEKEY_CULTIVATE);
		TREE_KEYS.add(TREEKEY_PREWIN);
		return TREE_KEYS;
	}

	/**
	 * Maps each of six PdsLettersTypeEnum constants, through getVal, to the business-type string
	 * of the same name. For example, the key from WIN.getVal() looks up win.
	 */
	public static Map<String, String> LETTERTYPE_BIZTYPE_MAP() {
		Map<String, String> LETTERTYPE_BIZTYPE_MAP = new HashMap<>();
		LETTERTYPE_BIZTYPE_MAP.put(PdsLettersTypeEnum.WIN.getVal(), BIZ_WIN);
		LETTERTYPE_BIZTYPE_MAP.put(PdsLettersTypeEnum.FAIL.getVal(), BIZ_FAIL);
		LETTERTYPE_BIZTYPE_MAP.put(PdsLettersTypeEnum.BACKUP.getVal(), BIZ_BACKUP);
		LETTERTYPE_BIZTYPE_MAP.put(PdsLettersTypeEnum.INVITE.getVal(), BIZ_INVITE);
		LETTERTYPE_BIZTYPE_MAP.put(PdsLettersTypeEnum.CULTIVATE.getVal(), BIZ_CULTIVATE);
		LETTERTYPE_BIZTYPE_MAP.put(PdsLettersTypeEnum.PREWIN.getVal(), BIZ_PREWIN);
		return LETTERTYPE_BIZTYPE_MAP;
	}

	/**
	 * Holds the reverse of LETTERTYPE_BIZTYPE_MAP, built from the same six pairs. Adding or
	 * changing a pair means editing both methods; otherwise a value looked up one way will not map
	 * back.
	 */
	public static Map<String, String> BIZTYPE_LETTERTYPE_MAP() {
		Map<String, String> BIZTYPE_LETTERTYPE_MAP = new HashMap<>();
		BIZTYPE_LETTERTYPE_MAP.put(BIZ_WIN, PdsLettersTypeEnum.WIN.getVal());
		BIZTYPE_LETTERTYPE_MAP.put(BIZ_FAIL, PdsLettersTypeEnum.FAIL.getVal());
		BIZTYPE_LETTERTYPE_MAP.put(BIZ_BACKUP, PdsLettersTypeEnum.BACKUP.getVal());
		BIZTYPE_LETTERTYPE_MAP.put(BIZ_INVITE, PdsLettersTypeEnum.INVITE.getVal());
		BIZTYPE_LETTERTYPE_MAP.put(BIZ_CULTIVATE, PdsLettersTypeEnum.CULTIVATE.getVal());
		BIZTYPE_LETTERTYPE_MAP.put(BIZ_PREWIN, PdsLettersTypeEnum.PREWIN.getVal());
		return BIZTYPE_LETTERTYPE_MAP;
	}

}
