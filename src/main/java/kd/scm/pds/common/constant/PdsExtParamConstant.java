/*
 * Declares named string keys, one per constant, each with a short note of the setting it stands
 * for. The interface holds no logic and no state. Fields in an interface are implicitly public,
 * static and final, so every key is a compile-time constant that other code refers to by name
 * instead of repeating the literal. Because such a constant is copied into the code that uses it,
 * a changed value reaches other modules only after they are rebuilt.
 */
package kd.scm.pds.common.constant;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface PdsExtParamConstant {

    /**
     * Values mix camelCase and all-lowercase spellings. A key matches only on its exact
     * characters, so a value such as this one must keep its capital letters, and lowercasing it
     * gives a different key.
     */
    public static final String ISSHOWMESSAGEBEFORENOTIFY = "isShowMessageBeforeNotify";// 专家确认前显示消息
    public static final String REPLYTIME = "replytime";// 答疑有效日期
    public static final String OFFSETTIMES = "offsettimes";// 标书偏移量
    public static final String EARLYWARN = "earlywarn";// 开标签名时间预警(天)
    public static final String ISRESOURCEAFTERPURLISTEND = "isResourceAfterPurlistEnd";// 发布采购清单后是否寻源
    public static final String QUOTESUPPLIERNUM = "quoteSupplierNum";// 供应商报价上限
    public static final String BUDGETCONTROLRATIO = "budgetControlRatio";// 预算控制比例
    public static final String BUDGETCONTROLTYPE = "budgetControlType";// 是否进行预算控制
    public static final String BUDGETCONTROLDIMENSION = "budgetControlDimension";// 控制维度
    public static final String WINSUPPLIERQTY = "winSupplierQty";// 中标供应商数量上限值
    public static final String BUDGETCONTROLSOURCE = "budgetControlSource";// 控制方法
    /**
     * This key and the next two differ only in a trailing digit and are three distinct keys. A
     * value stored under one is not seen through the others, so each variant must be read and
     * written on its own.
     */
    public static final String ISNEEDSUGGESTION = "isneedsuggestion";// 是否需要投标建议书
    public static final String ISNEEDSUGGESTION2 = "isneedsuggestion2";// 是否需要投标建议书_询价
    public static final String ISNEEDSUGGESTION3 = "isneedsuggestion3";// 是否需要投标建议书_竞价
    public static final String ISNEEDBIZOPENCONTROL = "isneedbizopencontrol";// 是否商务开标控制
    public static final String ISVIESUBMITUNCHANGE = "isviesubmitunchange";// 是否固价询价
    public static final String ISSCOREBYSUPPLIER = "isScoreBySupplier";// 是否按供应商评分
    public static final String ISBATCHDECISION = "isbatchdecision";// 是否批量确认到其他包
    public static final String ISHIDETENDERBEFOREOPEN = "ishidetenderbeforeopen";// 开标前投标供应商是否可见
    public static final String ISSHOWPURLISTBEFOREPUBLISH = "isShowPurlistBeforePublish";// 采购清单显示未完成条目
    public static final String ISRECORDEXPERTSELECTLOG = "isRecordExpertSelectLog";// 专家抽取日志
    public static final String ISONEROWPEREXPERT = "isOneRowPerExpert";// 每专家每行
    public static final String ISRECORDSUPPLIERSELECTLOG = "isRecordSupplierSelectLog";// 供应商回复邀请日志
    public static final String ISMANUALPUBLISHVIE = "isManualPublishVie";// 是否电子询价引入供应商后才可以发布寻源项目
    public static final String ISMANUALPUBLISHBID = "isManualPublishBid";// 是否电子竞价引入供应商后才可以发布寻源项目
    public static final String ISENABLECOSTDETAIL = "isEnableCostDetail";// 是否启用费用明细
    public static final String ISNEEDINDEXTYPECONTROL = "isNeedIndexTypeControl";// 是否指标类型控制
    /**
     * Like the suggestion keys above, this key and ISRESETSUMTYPE2 are separate strings that
     * differ only in the trailing digit.
     */
    public static final String ISRESETSUMTYPE = "isresetsumtype";// 是否重算合计得分()
    public static final String ISRESETSUMTYPE2 = "isresetsumtype2";// 是否重算合计得分(询价)
    public static final String ISAUTOPUBLISH = "isautopublish";// 部分引入供应商同意邀请后是否自动发布寻源项目
    public static final String ISMANUALSCORETASK = "ismanualscoretask";// 手工引入供应商后是否手动发送评分任务
    public static final String ISBIDCOUNTBYTURNS = "isbidcountbyturns";// 是否是进行几轮几次次投标
    public static final String ISREGIONCONTROL = "isregioncontrol";// 是否进行投标区间控制
    /**
     * The four ISAUTOSETSCHEME keys run from no suffix through 4. Each is its own key, so adding
     * another variant means a new constant with a new digit, not a change to an existing value.
     */
    public static final String ISAUTOSETSCHEME = "isautosetscheme";// 是否按系统默认打分制度打分
    public static final String ISAUTOSETSCHEME2 = "isautosetscheme2";// 是否按系统默认打分制度打分(询价)
    public static final String ISAUTOSETSCHEME3 = "isautosetscheme3";// 是否按系统默认打分制度打分(竞价)
    public static final String ISAUTOSETSCHEME4 = "isautosetscheme4";// 是否按系统默认打分制度打分(资格预审)
    public static final String ISSHOWPURLISTINFOBEFOREBIZOPE = "isShowPurlistInfoBeforeBizOpe";// 商务开标显示报价
    public static final String ISBIDCOUNTTYPE = "isbidcounttype";// 本次报价是否为末次报价
    public static final String ISAUTOEXEMPTPAYMENT = "isAutoExemptPayment";// 供应商确认后自动免缴标书费保证金
    public static final String ISSHOWPURLISTITEMBEFOREOPEN = "isShowPurlistItemBeforeOpen";// 开标前投标供应商是否展示采购清单明细
    public static final String ISCREATEBIZINDEXBYQUOTEBILL = "isCreateBizIndexByQuoteBill";// 根据供应商报价单生成商务指标表
    public static final String ISTENDERSUPPLIERFORQUESTION = "isTenderSupplierForQuestion";// 开标答疑只提供已投标供应商
    public static final String ISPUSHTECSCORETASKBYPURLIST = "isPushTecScoreTaskByPurlist";// 流标后是否按供应商方式推技术任务
    public static final String ISPUSHBIZSCORETASKBYPURLIST = "isPushBizScoreTaskByPurlist";// 按清单方式流标后是否自动推送
    public static final String ISNEEDNEGOTIATECONTROL = "isNeedNegotiateControl";// 定标时是否需要协商确认之后才能定标
    /**
     * The strings bidOpenControlType, isneedbizopencontrol and isbidopencontrol all look alike but
     * are different, so each names a separate setting and none can stand in for another.
     */
    public static final String BIDOPENCONTROLTYPE = "bidOpenControlType";// 开标控制方式
    public static final String ISSCOREBYSUPORDERTYPE = "isScoreBySupOrderType";// 技术商务评分顺序
    public static final String ISPRICECLARIFYAFTERBIDOPEN = "isPriceClarifyAfterBidOpen";// 商务开标后允许价格澄清
    public static final String ISSCOREBYSUPSIMPLENAME = "isScoreBySupSimpleName";// 按简称评分
    public static final String ISAGENTSCOREFORBIDASSESS = "isAgentScoreForBidAssess";// 代理商评分权限(有效性评分)
    public static final String ISMANUALCREATEPACKAGE = "isManualCreatePackage";// 投标评标时，是否允许手工拆包
    public static final String ISAGENTSCOREFORAPTITUDE = "isAgentScoreForAptitude";// 代理商评分权限(资格预审)
    /**
     * PRESENTRANKTYPE and PRESENTRANKTYPE2 are distinct keys that share a stem and differ only in
     * the trailing digit.
     */
    public static final String PRESENTRANKTYPE = "presentRankType";// 开标后评分结果排序
    public static final String PRESENTRANKTYPE2 = "presentRankType2";// 显示累加器()
    public static final String ISQUERYSCORERDETAIL = "isQueryScorerDetail";// 评标结果查看相关参数

    public static final String ISADDINVITESUPPLIER = "isAddInviteSupplier";// 是否允许新增邀请供应商
    public static final String ISBIDOPENCONTROL = "isbidopencontrol";// 是否开标控制(竞价控制)
    public static final String ISOPENBYSUPPLIER = "isopenbysupplier";// 是否分供应商开标
    public static final String ISSUPPLIERSETTIEREDQTY = "isSupplierSetTieredQty";// 阶梯报价供可设置量
    public static final String ISMANUALSELECTSUPPLIER = "isManualSelectSupplier";// 是否面向所有供应商创建竞价项目
    public static final String ISMANUALBIDBASEVALUE = "isManualBidBaseValue";// 底价指定
    /**
     * The values maxvalue and minvalue are plain words that may also appear elsewhere as literals.
     * Searching by the constant name finds the uses of these keys more reliably than searching for
     * the string.
     */
    public static final String MAXVALUE = "maxvalue";// 价格上限值
    public static final String ISAUTOCALCTHRESHOLD = "isautocalcthreshold";// 是否启用标准偏差法选取门限
    public static final String EXPERTCOUNT = "expertcount";// 专家数量阔值
    public static final String MINVALUE = "minvalue";// 供应商最小应答数
    /**
     * Only the suffix Sup, with a capital S, separates this key from ISAUTOQUERY on the next line.
     * Dropping the suffix gives the other key, and lowercasing it gives a key that matches
     * neither.
     */
    public static final String ISAUTOQUERYSUP = "isautoquerySup";// 确定分配方案时是否自动询价/竞价供应商
    public static final String ISAUTOQUERY = "isautoquery";// 是否自动采购清单询价/竞价
    /**
     * The twelve ORDERBY keys cover 001 through 012 but are declared out of numeric order.
     * Declaration order has no effect on interface constants, so only the numeric suffix in each
     * value tells them apart.
     */
    public static final String ORDERBY006 = "orderby006";// 采购目录过滤顺序编码
    public static final String ORDERBY007 = "orderby007";// 采购目录过滤顺序编码
    public static final String ORDERBY008 = "orderby008";// 采购目录过滤顺序编码
    public static final String ORDERBY009 = "orderby009";// 采购目录过滤顺序编码
    public static final String ORDERBY010 = "orderby010";// 采购目录过滤顺序编码
    public static final String ORDERBY002 = "orderby002";// 采购目录过滤顺序编码
    public static final String ORDERBY012 = "orderby012";// 采购目录过滤顺序编码
    public static final String ORDERBY003 = "orderby003";// 采购目录过滤顺序编码
    public static final String ORDERBY001 = "orderby001";// 采购目录过滤顺序编码
    public static final String ORDERBY011 = "orderby011";// 采购目录过滤顺序编码
    public static final String ORDERBY004 = "orderby004";// 采购目录过滤顺序编码
    public static final String ORDERBY005 = "orderby005";// 采购目录过滤顺序编码

}
