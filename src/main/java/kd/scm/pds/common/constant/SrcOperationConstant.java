/*
 * Lists the operation keys for sourcing business actions as String constants, one for each button
 * or operation, such as enroll, bid, quote, confirm, publish, score or print. As interface fields
 * they are implicitly public static final. Because literals initialise them they are compile-time
 * constants, so they can serve as switch case labels, and the compiler copies each value into
 * every class that uses it; a changed value reaches those classes only after recompiling. Many
 * actions come in a plain, a "tbl" and a "bar_" form, and each form is a different string that an
 * equals test must match exactly. Values are lower case except PROJECTMEMBER ("projectMember"), so
 * a case-sensitive comparison with "projectmember" fails.
 */
package kd.scm.pds.common.constant;

import kd.sdk.annotation.SdkPublic;

/**
 * Description 寻源业务操作标识常量类
 * 
 */
@SdkPublic
public interface SrcOperationConstant {

    /**
     * 报名
     */
    String TBLENROLL = "tblenroll";

    /**
     * 报名
     */
    String BAR_ENROLL = "bar_enroll";

    /**
     * REENROLLQUERY begins with the whole of REENROLL's value, so only an exact equals, not
     * startsWith, separates the two; RECOMMEND and UNRECOMMEND form a plain/"un" pair like AUDIT
     * and UNAUDIT.
     */
    String REENROLL = "reenroll";
    String REENROLLQUERY = "reenrollquery";
    String RECOMMEND = "recommend";
    String UNRECOMMEND = "unrecommend";

    /**
     * 自动推荐
     */
    String AUTORECOMMEND = "autorecommend";

    /**
     * NEW holds "new", which is also the start of "newentry", so the same exact-match rule applies
     * to NEW and NEWENTRY.
     */
    String NEW = "new";
    String NEWENTRY = "newentry";
    String DELETEENTRY = "deleteentry";
    String COPYENTRYROW = "copyentryrow";
    /**
     * FILLAMOUNT ("fillamount") is the first of the "fill" keys; BATCHFILLENTRY, BATCHFILLING and
     * BATCHFILLATTACH contain "fill" but start with "batch".
     */
    String FILLAMOUNT = "fillamount";
    /**
     * The Java names ADD_NEGBILL, AUTO_ADD_NEGBILL and VIEW_NEGBILL contain underscores but their
     * values do not ("addnegbill", "autoaddnegbill", "viewnegbill"), so a value cannot be rebuilt
     * by lowercasing the name; CREATENEGBILL is a separate key from ADD_NEGBILL.
     */
    String ADD_NEGBILL = "addnegbill";
    String AUTO_ADD_NEGBILL = "autoaddnegbill";
    String CREATENEGBILL = "createnegbill";
    /**
     * VIEW_NEGBILL and VIEWALL start with "vie" too, so a startsWith("vie") test meant for VIE,
     * VIEHALL or VIEAGAIN would also match "viewnegbill" and "viewall".
     */
    String VIEW_NEGBILL = "viewnegbill";

    /**
     * 查看审批日志
     */
    String CHECKAPPROVALLOG = "checkapprovallog";

    /**
     * 需求汇总
     */
    String VIEHALL = "viehall";

    /**
     * 需求汇总
     */
    String BAR_VIEHALL = "bar_viehall";

    /**
     * 需求汇总
     */
    String TBLVIEHALL = "tblviehall";

    /**
     * 处理异常
     */
    String DEALEXCEPTION = "dealexception";

    /**
     * 查看全部
     */
    String VIEWALL = "viewall";

    // 标段编辑页，启动竞价按钮
    String BIDSTART = "bidstart";

    // 标段列表，启动竞价按钮
    String TBLSTART = "tblstart";

    // 标段列表，中止竞价按钮
    String TBLTERMINATE = "tblterminate";

    /**
     * REFRESH ("refresh") differs from BAR_REFRESH ("bar_refresh") and COMPREFRESH
     * ("comprefresh"), and each has to be matched as its own string.
     */
    String REFRESH = "refresh";

    /**
     * ADD, TBLADD and BATCHADD are three distinct values, as are REDUCE, TBLREDUCE and BATCHSUB
     * below.
     */
    String ADD = "add";
    String TBLADD = "tbladd";

    String BATCHADD = "batchadd";

    String REDUCE = "reduce";
    String TBLREDUCE = "tblreduce";

    /**
     * BATCHSUB holds "batchsub", not "batchreduce", though it sits with REDUCE; it also ends with
     * SUB's value "sub".
     */
    String BATCHSUB = "batchsub";

    /**
     * 提交
     */
    String COMMIT = "commit";

    /**
     * TBLCOMMIT is the "tbl" form of COMMIT; no "bar_commit" key exists here, so not every action
     * has all three forms.
     */
    String TBLCOMMIT = "tblcommit";
    /**
     * BATCH ("batch") is a prefix of BATCHADD, BATCHSUB, BATCHFILLENTRY, BATCHDECISION and others,
     * so startsWith("batch") would match all of them, while equals matches BATCH alone. TBLBATCH
     * and BAR_BATCH follow the three-form pattern: "batch", "tblbatch", "bar_batch".
     */
    String BATCH = "batch";
    String TBLBATCH = "tblbatch";
    String BAR_BATCH = "bar_batch";
    String BATCHFILLENTRY = "batchfillentry";
    /**
     * BATCHDECISION and BATCHFILLENTRY are single keys; neither has a "tbl" or "bar_" variant.
     */
    String BATCHDECISION = "batchdecision";

    /**
     * 复制
     */
    String COPY = "copy";
    /**
     * TBLCOPY ("tblcopy") is the "tbl" counterpart of COPY; COPYENTRYROW, COPYHISTORY, COPYPROJECT
     * and COPYCOMPDATA are separate keys that only begin with "copy".
     */
    String TBLCOPY = "tblcopy";

    /**
     * 询价采购清单澄清按钮
     */
    String CLARIFY = "clarify";
    /**
     * 询价采购清单列表澄清按钮
     */
    String TBLCLARIFY = "tblclarify";

    /**
     * 询价采购清单澄清按钮
     */
    String BAR_CLARIFY = "bar_clarify";

    /**
     * FILLRATIO and FILLABANDON share the "fill" start with FILLAMOUNT, so each needs its own
     * exact match.
     */
    String FILLRATIO = "fillratio";
    String FILLABANDON = "fillabandon";
    /**
     * USUALUSER holds "usualuser" and has no related variants among these keys.
     */
    String USUALUSER = "usualuser";

    /**
     * 保存
     */
    String SAVE = "save";

    /**
     * 关闭
     */
    String CLOSE = "close";

    /**
     * 项目成员
     */
    String PROJECTMEMBER = "projectMember";

    /**
     * 协商会消息通知
     */
    String SEND_NOTIFY = "notify";

    /**
     * ENTRUST holds "entrust" as a single key with no "tbl" or "bar_" variant in this interface.
     */
    String ENTRUST = "entrust";
    /**
     * 系统自动打分按钮操作标识
     */
    String AUTOSCORE = "autoscore";

    /**
     * 变更查询
     */
    String CHANGEQUERY = "changequery";

    /**
     * 变更
     */
    String CHANGE = "change";

    /**
     * 标段变更
     */
    String BIDCHANGE = "bidchange";
    /**
     * 标段关闭
     */
    String TBLCLOSE = "tblclose";

    /**
     * BAR_NEW, BAR_REFRESH and BAR_CLOSE are the "bar_" forms of NEW, REFRESH and CLOSE; TBLCLOSE
     * also exists, but no "tblnew" or "tblrefresh" key does.
     */
    String BAR_NEW = "bar_new";
    String BAR_REFRESH = "bar_refresh";
    String BAR_CLOSE = "bar_close";
    /**
     * NEXTNODE ("nextnode") and NEXTSTEP ("nextstep") are different keys.
     */
    String NEXTNODE = "nextnode";

    /**
     * 确认
     */
    String CONFIRM = "confirm";

    /**
     * 拒绝
     */
    String REJECT = "reject";

    /**
     * 退回
     */
    String RETURN = "return";

    /**
     * 转办
     */
    String TRANSFER = "transfer";

    /**
     * CONFIRM, REJECT, RETURN and TRANSFER each have a "bar_" form here and a "tbl" form below,
     * giving twelve keys, e.g. "confirm", "bar_confirm", "tblconfirm"; CONFIRM2 ("confirm2") and
     * CONFIRM_PRICE ("confirmprice") are unrelated keys that also begin with "confirm".
     */
    String BAR_CONFIRM = "bar_confirm";
    String BAR_REJECT = "bar_reject";
    String BAR_RETURN = "bar_return";
    String BAR_TRANSFER = "bar_transfer";

    /**
     * The "tbl" keys attach "tbl" directly to the plain value with no separator, while the "bar_"
     * keys use an underscore, e.g. "tblreturn" against "bar_return".
     */
    String TBLCONFIRM = "tblconfirm";
    String TBLREJECT = "tblreject";
    String TBLRETURN = "tblreturn";
    String TBLTRANSFER = "tbltransfer";

    /**
     * TBLDETAIL and TBLINITIAL pair with DETAIL and INITIAL, which have no "bar_" form.
     */
    String TBLDETAIL = "tbldetail";
    String TBLINITIAL = "tblinitial";
    String DETAIL = "detail";
    String INITIAL = "initial";
    /**
     * TENDER heads the three-form group "tender", "bar_tender", "tbltender", the same pattern that
     * QUOTE, REFUSE, PAYMENT, CARRYOVER and EXEMPT use below.
     */
    String TENDER = "tender";

    String BAR_TENDER = "bar_tender";
    String TBLTENDER = "tbltender";
    String QUOTE = "quote";

    String BAR_QUOTE = "bar_quote";

    String TBLQUOTE = "tblquote";
    /**
     * REFUSE ("refuse") is a separate key from REJECT ("reject"); one does not match the other.
     */
    String REFUSE = "refuse";
    String BAR_REFUSE = "bar_refuse";
    String TBLREFUSE = "tblrefuse";
    String PAYMENT = "payment";
    String BAR_PAYMENT = "bar_payment";
    String TBLPAYMENT = "tblpayment";
    String CARRYOVER = "carryover";
    String BAR_CARRYOVER = "bar_carryover";
    String TBLCARRYOVER = "tblcarryover";
    String EXEMPT = "exempt";
    String BAR_EXEMPT = "bar_exempt";
    String TBLEXEMPT = "tblexempt";

    /**
     * 采购申请横传执行-查询资源披露情况
     */
    String QUERYSURPLUS = "querysurplus";
    /**
     * 询价邀请函，供应商可邀请其他供应商参与询价
     */
    String INVITESUPPLIER = "invitesupplier";

    /**
     * 导出按钮
     */
    String EXPORT = "export";
    /**
     * 寻源业务单据从采购申请执行-批量填写
     */
    String BATCHFILLING = "batchfilling";

    /**
     * 待审核供应商菜单
     */
    String SUPPLIER = "supplier";

    /**
     * 报名登记
     */
    String REGISTER = "register";

    /**
     * 评标管理-导出评分报表
     */
    String SCORERPT = "scorerpt";

    /**
     * 跟踪供应商状态
     */
    String CATEGORY = "category";

    /**
     * 学科专家
     */
    String EXPERT = "expert";

    /**
     * 选聘专家
     */
    String SELECTEXPERT = "selectexpert";

    /**
     * 再次竞价
     */
    String TBLVIEAGAIN = "tblvieagain";

    /**
     * 再次竞价
     */
    String BAR_VIEAGAIN = "bar_vieagain";

    /**
     * 再次竞价
     */
    String VIEAGAIN = "vieagain";

    /**
     * 拍卖标段，竞价按钮
     */
    String TBLBIDSTART = "tblbidstart";

    /**
     * 拍卖标段编辑页，竞价按钮
     */
    String BAR_BIDSTART = "bar_bidstart";

    /**
     * 竞价
     */
    String BID = "bid";

    /**
     * 询价
     */
    String ENQUIRY = "enquiry";

    /**
     * 竞价
     */
    String VIE = "vie";


    /**
     * 谈判
     */
    String NEGOTIATE = "negotiate";

    /**
     *框架直接谈判
     */
    String NEGOTIATESOLE = "negotiatesole";
    
    /**
     * 招标弃标
     */
    String SELLOFF = "selloff";
    /**
     * 导入竞价
     */
    String ELECTRONIC_AUCTION = "electronicauction";

    /**
     * 直接采购
     */
    String DIRECTPUR = "directpur";

    /**
     * 网超采购
     */
    String NETPUR = "netpur";
    /**
     * 方案择优
     */
    String SCHEME_AWARD = "schemeaward";
    /**
     * 确认价格
     */
    String CONFIRM_PRICE = "confirmprice";
    /**
     * 内部销售
     */
    String INTERNAL_SALE = "internalsale";

    /**
     * 代理投标
     */
    String DELEGATE_BID = "delegatebid";

    /**
     * 录入价格
     */
    String INPUT_PRICE = "inputprice";

    /**
     * 询价结果确认
     */
    String BIDRESULT = "bidresult";

    /**
     * 标书提交
     */
    String SUBMIT = "submit";

    /**
     * 导入文件
     */
    String IMPORT = "import";

    /**
     * 导入
     */
    String IMPORTDATA = "importdata";

    /**
     * 标书打包
     */
    String ATTACHMENT = "attachment";

    /**
     * 投标分析页面评分按钮
     */
    String ANALYSE = "analyse";

    /**
     * 评分分析按钮
     */
    String SCORE_ANALYSE = "scoreanalyse";

    /**
     * 评分助手按钮
     */
    String SCORE_HELPER = "scorehelper";

    /**
     * 新增评分项
     */
    String ADD_NEW = "addnew";

    /**
     * 查询
     */
    String QUERY = "query";

    /**
     * 删除相关操作按钮标识常量
     */
    String DELETE = "delete";

    /**
     * 根据当前节点查找后续环节
     */
    String NEXTSTEP = "nextstep";

    /**
     * 专家签到标识
     */
    String SIGNIN = "signin";
    /**
     * 标段维度流程处理标识
     */
    String HANDLE = "handle";

    /**
     * 终止
     */
    String TERMINATE = "terminate";

    /**
     * 询标，列表按钮
     */
    String SUB = "sub";

    /**
     * 提供资料
     */
    String ANSWER = "answer";

    /**
     * 准备采购清单
     */
    String PREPARE = "prepare";

    /**
     * 获取价格
     */
    String GETPRICE = "getprice";

    /**
     * 回写采购清单
     */
    String WRITEBACK = "writeback";

    /**
     * 价格比较
     */
    String COMPARE = "compare";

    /**
     * 业务处理
     */
    String BUSINESSOP = "businessop";
    /**
     * 业务处理查询标识
     */
    String BUSINESSQUERY = "businessquery";

    /**
     * 启用
     */
    String ENABLE = "enable";

    /**
     * 禁用
     */
    String DISABLE = "disable";

    /**
     * 项目维度单据处理标识（发送消息)
     */
    String SENDMSGTOSUP = "sendmsgtosup";

    /**
     * 发送消息
     */
    String SEND_MSG = "sendmsg";
    /**
     * 发送邀请
     */
    String SENDINVITE = "sendinvite";

    /**
     *开标_项目维度
     */
    String BIDOPEN = "bidopen";
    /**
     * 协商仓标段维度开标
     */
    String NEGOPEN = "negopen";
    /**
     * 设置开标状态
     */
    String SETOPENSTATUS = "setopenstatus";
    /**
     * 业务单据重新计算按钮
     */
    String RECALCULATE = "recalculate";

    /**
     * 寻源业务协同报价部分重算中标结果按钮
     */
    String RATIOCALCULATE = "ratiocalculate";
   
    /**
     * 退出
     */
    String EXIT = "exit";

    /**
     * 专家小组批量下单
     */
    String BATCHPUBLISH = "batchpublish";

    /**
     * 回复
     */
    String REPLY = "reply";

    /**
     * 询标之后不回复
     */
    String UNREPLY = "unreply";

    /**
     * 计算
     */
    String CALCULATE = "calculate";

    /**
     * 征集
     */
    String GATHER = "gather";

    /**
     * 归档
     */
    String ARCHIVE = "archive";

    /**
     * 投标分析操作
     */
    String TBLVIEANALYSE = "tblvieanalyse";

    /**
     * 投标分析操作按钮
     */
    String BAR_VIEANALYSE = "bar_vieanalyse";

    /**
     * 退出标识
     */
    String BAR_EXIT = "bar_exit";

    /**
     * TBLEXIT completes the group EXIT, BAR_EXIT and TBLEXIT: "exit", "bar_exit", "tblexit".
     */
    String TBLEXIT = "tblexit";

    /**
     * 投标分析归档另存模板
     */
    String SAVEAS = "saveas";

    /**
     * 文档管理 如标段文件、回函、澄清件、合格更正件等
     */
    String FILEMANAGE = "filemanage";

    /**
     * 原单生成pdf
     */
    String CREATEPDF = "createpdf";
    
    /**
     * 推送项目资质审核任务
     */
    String PUSHAPTITUDE = "pushaptitude";
    
    /**
     * 重启原供应商资质审核
     */
    String REPUSHAPTITUDE = "repushaptitude";
    
    /**
     * 供应商资质审核辅助
     */
    String APTITUDEHELPER = "aptitudehelper";
    
    /**
     * 项目暂存资质审核
     */
    String APTITUDEANALYSE = "aptitudeanalyse";
    
    /**
     * 刷新评审
     */
    String COMPREFRESH = "comprefresh";
    
    /**
     * 推送供应商评分
     */
    String PUSHSCORE = "pushscore";
    
    /**
     * 重启供应商评分
     */
    String REPUSHSCORE = "repushscore";

    /**
     * 供应商评分信息
     */
    String SCOREBYSUP = "scorebysup";

    /**
     * 单据刷新
     */
    String REUPDATE = "reupdate";
    /**
     * 技术文件修改
     */
    String TECOPEN = "tecopen";

    /**
     * 商务文件修改
     */
    String BIZOPEN = "bizopen";
    /**
     * 资格（资质）文件修改
     */
    String APTOPEN = "aptopen";
    
    /**
     * 解密
     */
    String DECRYPT = "decrypt";
    
    /**
     * 标段维度加密
     */
    String ENCRYPT = "encrypt";
    
    /**
     * 加密任务
     */
    String ENCRYPTTASK = "encrypttask";
    /**
     * 供应商解密任务(所有标段一起)
     */
    String SUPENCRYPTTASK = "supencrypttask";
    /**
     * 开标任务
     */
    String BIDOPENTASK = "bidopentask";
    
    /**
     * 供应商审核日志
     */
    String LOGQUERY = "logquery";
    
    /**
     * 实现评分发布
     */
    String VIEPUBLISH = "viepublish";
    /**
     * 标段维度发布评分
     */
    String BIDPUBLISH = "bidpublish";
    /**
     * 推送资格审核
     */
    String APTPUSH = "aptpush";
    
    /**
     * 资格资质推送
     */
    String APTPUSH2 = "aptpush2";
    
    /**
     * 开标结果推送(竞价竞卖)
     */
    String BIDPUSH = "bidpush";
    /**
     * 询价报价分析
     */
    String QUOTEANALYSE = "quoteanalyse";
    /**
     * 评标消息通知
     */
    String SCORE_TASK_SEND_MSG = "scoretasksendmsg";
    /**
     * 资质审核给评标小组推消息
     */
    String APTITUDE_AUDIT_SEND_MSG = "aptitudeauditsendmsg";

    /**
     * APTITUDE_AUDIT2_SEND_MSG places the digit after "audit", giving "aptitudeaudit2sendmsg" as
     * the "2" variant of APTITUDE_AUDIT_SEND_MSG, much as APTPUSH2 and APT2_ALL_SCORED are
     * variants of APTPUSH and APT_ALL_SCORED.
     */
    String APTITUDE_AUDIT2_SEND_MSG = "aptitudeaudit2sendmsg";

    /**
     * 拓展参数按钮
     */
    String EXTENDPARAM = "extendparam";
    
    /**
     * 采购申请横传执行-采购组织协同
     */
    String COPYCOMPDATA = "copycompdata";
    /**
     * 释放保证金
     */
    String RETURNBOND = "returnbond";

    /**
     * 预通知函
     */
    String PRENOTICESUP = "prenoticesup";
    /**
     * 通知函按钮
     */
    String NOTICESUP = "noticesup";

    /**
     * 操作_协商确定金额
     */
    String OP_NEGOTIATESUM = "op_negotiatesum";
    /**
     * 预览打分详情
     */
    String PREVIEW = "preview";
    /**
     * 技术文件评分完成同步
     */
    String TEC_ALL_SCORED = "tecallscored";

    /**
     * BIZ_ALL_SCORED follows TEC_ALL_SCORED with the same "allscored" suffix, and APT_ALL_SCORED
     * and APT2_ALL_SCORED continue the set; the prefixes "tec", "biz" and "apt" match TECOPEN,
     * BIZOPEN and APTOPEN.
     */
    String BIZ_ALL_SCORED = "bizallscored";

    String APT_ALL_SCORED = "aptallscored";

    /**
     * APT2_ALL_SCORED puts the "2" right after "apt", giving "apt2allscored", whereas APTPUSH2
     * puts it at the end, "aptpush2"; the digit's position is part of each value.
     */
    String APT2_ALL_SCORED = "apt2allscored";
    /**
     * 修改
     */
    String MODIFY = "modify";

    /**
     * 项目维度，提醒谈判消息
     */
    String SENDMSGTOWINSUP = "sendmsgtowinsup";
    /**
     * 项目维度，通知落标
     */
    String SENDMSGTOFAILSUP = "sendmsgtofailsup";
    /**
     * 谈判-确认启用
     */
    String SENDCONFIRMMSG = "sendconfirmmsg";
    /**
     * 谈判-拒绝所有
     */
    String SENDREFUSEMSG = "sendrefusemsg";
    /**
     * 协商仓，谈判过程，查询按钮
     */
    String ONLINEQUERY = "onlinequery";
    /**
     * 重新开始按钮标识
     */
    String RESTART = "restart";
    /**
     * 暂停标识
     */
    String PAUSE = "pause";
    /**
     * 结束标识
     */
    String FINISH = "finish";
    /**
     * 延时/加时
     */
    String DELAYTIME = "delaytime";
    /**
     * 加时
     */
    String ADDTIME = "addtime";
    /**
     * 催办
     */
    String URGEMESSAGE = "urgemessage";
    /**
     * 业务催办
     */
    String BUSINESSURGE = "businessurge";
    /**
     * 价格澄清
     */
    String PRICECLARIFY = "priceclarify";

    /**
     * 询价结果操作按钮
     */
    String BAR_BIZQUERY = "bar_bizquery";
    /**
     * 询价结果列表操作按钮
     */
    String TBLBIZQUERY = "tblbizquery";

    /**
     * 动态推送评标
     */
    String PUSHEVALUATE = "pushevaluate";
    /**
     * 删除动态综评推评
     */
    String UNPUSHEVALUATE = "unpushevaluate";


    /**
     * 评标助手
     */
    String EVALUATEHELPER = "evaluatehelper";

    /**
     * 评标分析
     */
    String EVALUATEANALYSE = "evaluateanalyse";
    /**
     * 综评，评分进度，设置专家，发送消息
     */
    String SENDEVALUATEMSG = "sendevaluatemsg";

    /**
     * 获取采购清单单据
     */
    String GETPURLIST = "getpurlist";
    /**
     * 参与询报价打包
     */
    String CREATEPACKAGE = "createpackage";

    /**
     * 询报价供应商填充支持附件
     */
    String BATCHFILLATTACH = "batchfillattach";

    /**
     * 询价操作项目标段询标
     */
    String CONFORMQUERY = "conformquery";
    
    /**
     * 询价操作询标
     */
    String CONSULT = "consult";

    /**
     * 推进任务
     */
    String PUSHPROJECT = "pushproject";

    /**
     * 投标/询报价修改
     */
    String MYCHANGE = "mychange";

    /**
     * 投标/询报价删除
     */
    String MYDELETE = "mydelete";


    /**
     * 专家询标修改
     */
    String EXPERTCHANGE = "expertchange";

    /**
     * 撤销提交
     */
    String UNSUBMIT = "unsubmit";

    /**
     * 登录
     */
    String LOGIN = "login";
    /**
     * 供应商信息
     */
    String SUPINFO = "supinfo";
    /**
     * 审核
     */
    String AUDIT = "audit";
    /**
     * UNAUDIT ("unaudit") is the "un" counterpart of AUDIT, like UNPUBLISH, UNSUBMIT, UNREPLY and
     * UNPUSHEVALUATE.
     */
    String UNAUDIT = "unaudit";

    /**
     * PUSH holds "push", the start of several other values such as "pushscore", "pushproject" and
     * "pushandsave", so it has to be matched with equals, not startsWith.
     */
    String PUSH = "push";

    /**
     * 询报价提交并保存
     */
    String PUSHANDSAVE = "pushandsave";
    /**
     * 发布确认
     */
    String PUBLISH = "publish";
    /**
     * 重新生成审批流按钮
     */
    String REPUBLISH = "republish";

    /**
     * 撤销发布
     */
    String UNPUBLISH = "unpublish";

    /**
     * 项目用户打分(前端自动打分按钮操作标识)
     */
    String PROJECTSCORER = "projectscorer";

    /**
     * 复制历史采购来源单、编码等信息
     */
    String COPYHISTORY = "copyhistory";

    /**
     * 确认操作
     */
    String CONFIRM2 = "confirm2";

    /**
     * 选择事件
     */
    String SELECT = "select";

    /**
     * 复制上一项目
     */
    String COPYPROJECT = "copyproject";

    /**
     * 比价工具保存
     */
    String SAVE_TOOL = "save_tool";

    /**
     * 比价工具删除
     */
    String DELETE_TOOL = "delete_tool";
    /**
     * 批量弃标按钮
     */
    String BATCHDISCARD = "batchdiscard";

    /**
     * 比价工具
     */
    String COMPARETOOL = "comparetool";

    /**
     * 资源检查
     */
    String QUERYTASKRESULT = "querytaskresult";

    /**
     * 查看测算任务
     */
    String QUERYCALTASKRESULT = "querycaltaskresult";

    /**
     * 标段list列表打印按钮
     */
    String BAR_PRINT = "bar_print";

    /**
     * 标段list列表打印按钮
     */
    String TBLPRINT = "tblprint";

    /**
     * 标段打印参数配置按钮
     */
    String BAR_PRINTSETTING = "bar_printsetting";

    /**
     * 批量下载评标确认书
     */
    String BATCHDOWNLOAD = "batchdownload";

    /**
     * 动态综评修改评分状态
     */
    String SETSCORESTATUS = "setscorestatus";

    /**
     * 投标、询价单据校验，查询供应商上传的文件是否齐全
     */
    String CONFORMCHECK = "conformcheck";

    /**
     * 标段list列表打印按钮（cloudari实现）
     */
    String PRINT = "print";

    /**
     * 标段list列表打印预览按钮（cloudari实现）
     */
    String PRINTPREVIEW = "printpreview";

    /**
     * 报价批量成本建模
     */
    String BATCHCOSTMODEL = "batchcostmodel";
}
