/*
 * Helpers for a supplier notification form. They work out which source bill a notice belongs to
 * (project, bid publish, decision or contract) and turn that into business types, which drive tab
 * visibility and the default send-type map. They open content sub-forms inside numbered tab pages
 * and look up or create the notice bill. Many getters store their result in the PdsMessageContext,
 * so the first successful call fixes the value for later calls. Open content page ids are kept
 * under "docpageIds" in the page cache as one semicolon-joined string: openContentPage appends to
 * it, setNoticeContentSaveStatus reads it to copy editor text back, and removeAllHisTabPage closes
 * the pages and clears it.
 */
package kd.scm.pds.common.message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.RichTextEditor;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.constant.PdsMessageConstant;
import kd.scm.pds.common.enums.BidOpenStatusEnums;
import kd.scm.pds.common.enums.PdsBizNodeEnums;
import kd.scm.pds.common.enums.PdsLettersTypeEnum;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsDocTplUtil;
import kd.scm.pds.common.util.PdsFlowConfigUtils;

public class PdsMessageUtils {

    /**
     * Project and bid-publish sources use INVITE_TYPES. Decision and contract sources first take
     * the types mapped from the supplier rows' letter types, and use DECISION_TYPES only when none
     * map. Any other source type leaves the result null, and callers treat null as nothing to do.
     */
    public static String[] getBizTypes(DynamicObject billObj) {
        String srcBillType = getSrcBillType(billObj);
        String[] bizTypes = null;
        switch (srcBillType) {
            case "src_project":
            case "src_bidpublish":
                bizTypes = PdsMessageConstant.INVITE_TYPES();
                break;
            case "src_decision":
            case "src_contract":
                bizTypes = getBizTypesBySupletterstype(billObj);
                if (bizTypes.length == 0) {
                    bizTypes = PdsMessageConstant.DECISION_TYPES();
                }
                break;
        }
        return bizTypes;
    }
    
    /**
     * Collects the distinct supletterstype values of supplierentry and maps each one through
     * LETTERTYPE_BIZTYPE_MAP, dropping values with no mapping. For example, rows typed A, A, B
     * where only A maps give a one-element array. No rows give an empty array.
     */
    public static String[] getBizTypesBySupletterstype(DynamicObject billObj) {
    	DynamicObjectCollection supplierRows=billObj.getDynamicObjectCollection("supplierentry");
    	List<String>bizTypeList=new ArrayList<String>();
    	if(supplierRows.size()==0) {
    		return bizTypeList.toArray(new String[0]);
    	}
    	// distinct keeps the first-seen order, so the output follows the order of the rows.
    	List<String> lettersTypes=supplierRows.stream().map(row->row.getString("supletterstype")).distinct().collect(Collectors.toList());
    	for(String lettersType:lettersTypes) {
    		String bizType= PdsMessageConstant.LETTERTYPE_BIZTYPE_MAP().get(lettersType);
    		if(null!=bizType) {
    			bizTypeList.add(bizType);
    		}
    	}
    	return bizTypeList.toArray(new String[0]);
    }

    /**
     * For each type in BIZ_TYPES, the control key is the type plus "tab", e.g. "wintab" for win.
     * It is shown when getBizTypes returned that type and hidden otherwise. A null result leaves
     * visibility untouched.
     */
    public static void setTabVisiable(PdsMessageContext context) {
        String[] bizTypes = getBizTypes(context.getBillObj());
        if (null == bizTypes)return;
        Set<String> bizTypeSet = new HashSet<>(Arrays.asList(bizTypes));
        IFormView view = context.getView();
        for (String bizType : PdsMessageConstant.BIZ_TYPES()) {
            if (bizTypeSet.contains(bizType)) {
                view.setVisible(true, new String[]{bizType + "tab"});
            } else {
                view.setVisible(false, new String[]{bizType + "tab"});
            }
        }
    }

    /**
     * Hides every key built by pairing each business type with each template type, so all
     * combinations of the two constant lists are covered.
     */
    public static void hideAllTplControl(PdsMessageContext context) {
        for (String bizType : PdsMessageConstant.BIZ_TYPES()) {
            for (String tplType : PdsMessageConstant.TPL_TYPES()) {
                context.getView().setVisible(false, new String[]{bizType + tplType});
            }
        }
    }

    /**
     * 获取默认通知的文书类型
     *
     * @param context
     * @return
     */
    public static Map<String, String> getSendTypeBySrcBillType(PdsMessageContext context) {
        // Returns the cached map only when it has entries. If an earlier call produced nothing,
        // the map stays empty and the computation runs again on the next call.
        if (context.getLettersType_sendTypesMap().size() > 0) {
            return context.getLettersType_sendTypesMap();
        }
        //通知供应商对象
        DynamicObject notifyObj = context.getBillObj();
        Map<String, String> sendTypeMap = new HashMap<>();
        String[] bizTypes = getBizTypes(context.getBillObj());
        if (null == bizTypes)return sendTypeMap;
        String sendType = "";
        // Reads the "<bizType>sendtype" field and skips null or empty values, then keys the map by
        // the matching letters-type value. Business types not in the switch are ignored. Example:
        // types {win, fail} with winsendtype "x" and failsendtype "" give a single entry, WIN
        // value -> "x".
        for (String bizType : bizTypes) {
            sendType = notifyObj.getString(bizType + "sendtype");
            if (null == sendType || (sendType != null && sendType.equals(""))) {
                continue;
            }
            switch (bizType) {
                case "win":
                    sendTypeMap.put(PdsLettersTypeEnum.WIN.getVal(), sendType);
                    break;
                case "backup":
                    sendTypeMap.put(PdsLettersTypeEnum.BACKUP.getVal(), sendType);
                    break;
                case "fail":
                    sendTypeMap.put(PdsLettersTypeEnum.FAIL.getVal(), sendType);
                    break;
                case "invite":
                    sendTypeMap.put(PdsLettersTypeEnum.INVITE.getVal(), sendType);
                    break;
                case "cultivate":
                    sendTypeMap.put(PdsLettersTypeEnum.CULTIVATE.getVal(), sendType);
                    break;
                case "prewin":
                    sendTypeMap.put(PdsLettersTypeEnum.PREWIN.getVal(), sendType);
                    break;
            }
        }
        // Copies the result into the context so later calls return early.
        context.getLettersType_sendTypesMap().putAll(sendTypeMap);
        return sendTypeMap;

    }

    /**
     * 释放所有的页签，设置为空
     *
     * @param context
     */
    public static void removeAllHisTabPage(PdsMessageContext context) {
        // Each cached id whose child view still resolves gets its close operation invoked and a
        // client closeWindow action queued with that page id. Ids with no view are skipped. The
        // cache is reset in every case.
        List<String> pageIds = getAllCachedPageIds(context);

        //释放页签
        IFormView formView;
        if (pageIds != null && pageIds.size() > 0) {
            for (String pageId : pageIds) {
                formView = context.getView().getView(pageId);
                if (formView != null) {
                    formView.invokeOperation("close");
                    Map<String, Object> map = new HashMap<String, Object>(0);
                    map.put("pageid", pageId);
                    context.getView().getService(IClientViewProxy.class).addAction("closeWindow", map);
                }
            }
        }
        //内存中缓存的页面集合置空
        resetCachedPageIds(context);
    }

    /**
     * Splits the cached string on ";", trims each part and drops blank parts. Because
     * addPageIdIntoCache puts ";" before every id, the leading empty element is skipped: ";p1;p2"
     * yields [p1, p2]. When nothing is cached, or after a reset to "", the list is empty.
     */
    public static List<String> getAllCachedPageIds(PdsMessageContext context) {
        List<String> list = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();
        Object pageIdsObject = context.getView().getPageCache().get("docpageIds");
        if (pageIdsObject != null) {
            // Assumes the cached value was stored as a String.
            sb.append((String) pageIdsObject);
            String[] pageIds = sb.toString().split(";");

            for (int i = 0; i < pageIds.length; i++) {
                if (StringUtils.isNotEmpty(pageIds[i].trim())) {
                    list.add(pageIds[i].trim());
                }
            }
        }
        return list;
    }

    /**
     * Stores an empty string rather than removing the key; getAllCachedPageIds turns that into an
     * empty list.
     */
    public static void resetCachedPageIds(PdsMessageContext context) {
        context.getView().getPageCache().put("docpageIds", "");
    }

    /**
     * The rule is loaded with the project's pk as its own pk, and only when none is cached. The
     * model's project must be set in that case; without a view the context's project is used.
     */
    public static void getVieRule(PdsMessageContext context) {
        // With a view, the project comes straight from the form model's "project" field and the
        // context is not consulted.
        DynamicObject projectObj = null == context.getView() ? getProjectObj(context) : context.getView().getModel().getDataEntity().getDynamicObject("project");
        DynamicObject vieRuleObj = context.getVieRuleObj();
        if (null == vieRuleObj) {
            //取得竞价规则
            vieRuleObj = BusinessDataServiceHelper.loadSingle(projectObj.getPkValue(), "src_vie_rule");
        }
        context.setVieRuleObj(vieRuleObj);
    }

    /**
     * Runs only while no value is stored, so an empty string also counts as done. It joins the
     * email of each copypeople row's fbasedataid with ";", e.g. e1 and e2 give "e1;e2". Every row
     * needs a non-null fbasedataid. If the collection is null, null is stored and the next call
     * tries again.
     */
    public static void getCopyPeopleEmail(PdsMessageContext context) {
        String copyPeopleEmails = context.getCopyPeopleEmails();
        if (null != copyPeopleEmails) {
            return;
        }
        String email = "";
        DynamicObjectCollection cols = context.getView().getModel().getDataEntity(true).getDynamicObjectCollection("copypeople");
        if (null != cols) {
            List<String> emails = cols.stream().map(col -> col.getDynamicObject("fbasedataid").getString("email")).collect(Collectors.toList());
            email = StringUtils.join(emails.toArray(new String[0]), ";");

            copyPeopleEmails = email;
        }
        // Logged whether or not any emails were found.
        BizLog.log(ResManager.loadKDString("获取抄送人员邮箱成功。", "PdsMessageUtils_0", "scm-pds-common", new Object[0]));
        context.setCopyPeopleEmails(copyPeopleEmails);
    }

    /**
     * 设置tab名称
     *
     * @param context
     */
    public static String openContentPage(PdsMessageContext context, String title, Map<String, Object> params, int index) {
        // Shows tab page "tabpageap<index>" and sets its text before checking that the control
        // exists, so a missing control still gets the visibility call and then returns null.
        // Otherwise it opens pds_noticecontent inside that tab and returns title plus ":" plus the
        // tab key, e.g. index 2 and title T give "T:tabpageap2".
        IFormView view = context.getView();
        String tabpage = "tabpageap" + index;
        view.setVisible(Boolean.TRUE, new String[]{tabpage});
        TabPage page = context.getView().getControl(tabpage);
        if (null == page)return null;

        page.setText(new LocaleString((title)));

        FormShowParameter lsp = new FormShowParameter();
        // Passes the save status as the default value, so a bill without a status opens the
        // content in edit mode like a saved draft; any other status opens it read-only.
        String billStatus = PdsCommonUtils.object2String(context.getBillObj().getString("billstatus"), BillStatusEnum.SAVE.getVal());
        if (billStatus.equals(BillStatusEnum.SAVE.getVal())) {
            lsp.setStatus(OperationStatus.EDIT);
        } else {
            lsp.setStatus(OperationStatus.VIEW);
        }
        lsp.setFormId("pds_noticecontent");
        lsp.setCustomParams(params);
        lsp.setCaption(title);
        // The target key together with ShowType.InContainer renders the form inside the tab page
        // rather than in a separate window.
        lsp.getOpenStyle().setTargetKey(tabpage);
        lsp.getOpenStyle().setShowType(ShowType.InContainer);
        lsp.setParentFormId(view.getFormShowParameter().getFormId());
        view.showForm(lsp);
        // The page id is read after showForm and recorded so that setNoticeContentSaveStatus and
        // removeAllHisTabPage can find this page.
        addPageIdIntoCache(context, lsp.getPageId());
        return title + ":" + tabpage;
    }

    /**
     * 缓存打开页面的id
     *
     * @param pageId
     */
    public static void addPageIdIntoCache(PdsMessageContext context, String pageId) {
        // Appends ";" plus the id without checking for duplicates: nothing cached plus p1 gives
        // ";p1", then p2 gives ";p1;p2".
        StringBuilder sb = new StringBuilder();
        Object pageIds = context.getView().getPageCache().get("docpageIds");

        if (pageIds != null) {
            sb.append((String) pageIds);
        }
        sb.append(';');
        sb.append(pageId);
        context.getView().getPageCache().put("docpageIds", sb.toString());
    }

    /**
     * For each open content page with a loaded model, takes its supplierid and the text of its
     * portalcontent rich-text editor. It writes that text into the lettersentry row whose
     * letterssupplier primary key, as a string, equals supplierid. Objects.equals compares the raw
     * value with a String, so a match needs supplierid to be held as a String.
     */
    public static void setNoticeContentSaveStatus(PdsMessageContext context) {
        //页签id过滤
        IFormView tabView;
        List<String> pageIdList = getAllCachedPageIds(context);

        for (String pageId : pageIdList) {
            tabView = context.getView().getView(pageId);
            if (tabView != null) {
                IDataModel tabViewModel = tabView.getModel();
                // Pages that are closed or not yet loaded are skipped.
                if (null == tabViewModel || !tabViewModel.isDataLoaded())continue;

                Object supplierId = tabViewModel.getValue("supplierid");

                // The cast requires portalcontent to be a RichTextEditor on the content form.
                RichTextEditor doccontent = (RichTextEditor) tabView.getControl("portalcontent");
                String content = doccontent.getText();
                DynamicObjectCollection letterEntryCols = context.getView().getModel().getEntryEntity("lettersentry");
                for (DynamicObject col : letterEntryCols) {
                    DynamicObject supplier = col.getDynamicObject("letterssupplier");
                    if (null == supplier || !Objects.equals(supplierId, String.valueOf(supplier.getPkValue())))continue;
                    col.set("portalcontent", content);
                    // Only the first matching supplier row receives the text.
                    break;
                }
            }
        }
    }

    /**
     * Copies the header publisher into purpublisher on every supplier row, so a null publisher
     * clears them all. It then refreshes the grid so the client shows the change.
     */
    public static void updatePublisher(PdsMessageContext context) {
        DynamicObjectCollection supplierEntry = context.getView().getModel().getEntryEntity("supplierentry");
        DynamicObject publisher = context.getView().getModel().getDataEntity().getDynamicObject("publisher");
        for (DynamicObject supplier : supplierEntry) {
            supplier.set("purpublisher", publisher);
        }
        context.getView().updateView("supplierentry");
    }

    /**
     * Returns "1" when there is no view, when the cached flag is "1", when lettersentry is empty,
     * or when the first row's portalcontent is null or blank. Otherwise it returns the cached
     * flag, which may be null or any other stored value. Only the first letters row is inspected.
     */
    public static String isUpdate(PdsMessageContext context) {
        if (null == context.getView())return "1";
        IPageCache cache = context.getView().getPageCache();
        String isupdate = cache.get("isupdate");
        if ("1".equals(isupdate)) return isupdate;


        DynamicObjectCollection rows = context.getView().getModel().getEntryEntity("lettersentry");
        if (null == rows || rows.size() == 0)return "1";
        if (null == rows.get(0).get("portalcontent") || StringUtils.isBlank(rows.get(0).get("portalcontent"))) {
            return "1";
        }
        return isupdate;
    }

    /**
     * 获取单据来源单据类型（项目、开标、定标、合同）
     *
     * @return src_project/src_bidpublish/src_decision/src_contract
     */
    public static String getSrcBillType(PdsMessageContext context) {
        // Resolution order: the value cached on the context, then the "srcbilltype" custom
        // parameter, then the parent of a src_notifycomp view, and finally the bill object itself.
        // Whatever is found is cached on the context.
        if (null != context.getSrcBillType()) {
            return context.getSrcBillType();
        }
        String srcBillType = PdsCommonUtils.object2String(getParams(context).get("srcbilltype"), "");
        if (!StringUtils.isBlank(srcBillType)) {
            context.setSrcBillType(srcBillType);
            return srcBillType;
        }
        DynamicObject billObj = context.getBillObj();
        if (null != context.getView() && "src_notifycomp".equals(context.getView().getEntityId())) {
            // A src_notifycomp view must have a parent view; its id and entity id locate the
            // current node bill.
            long projectId = context.getView().getParentView().getModel().getDataEntity().getLong("id");
            String pentityKey = context.getView().getParentView().getEntityId();

            // A zero parent id or blank entity key falls back to src_project.
            if (projectId > 0L && !StringUtils.isBlank(pentityKey)) {
                //当前节点单据
                DynamicObject currentNode = BusinessDataServiceHelper.loadSingle(projectId, pentityKey);
                srcBillType = getSrcBillTypeByCurrntNode(currentNode);
            } else {
                srcBillType = "src_project";
            }

        } else {
            srcBillType = getSrcBillType(billObj);
        }
        context.setSrcBillType(srcBillType);
        return srcBillType;
    }

    /**
     * 返回单据来源单据类型
     *
     * @return src_project/src_bidpublish/src_decision/src_contract
     */
    public static String getSrcBillType(DynamicObject billObj) {
        //供应商通知单已经存有单据来源
        String srcBillType = billObj.getString("srcbilltype");
        // A stored srcbilltype wins. A src_notifycomp bill is resolved through its project.id and
        // pentitykey, falling back to src_project when either is missing. Any other bill is
        // treated as the current node itself.
        if (!StringUtils.isBlank(srcBillType)) {
            return srcBillType;
        }
        //供应商通知单单据体的情况，需要获取单据上级单据的数据才能判断是哪种单据类型
        DynamicObject currentNode = billObj;
        if ("src_notifycomp".equals(billObj.getDataEntityType().getName())) {
            long projectId = billObj.getLong("project.id");
            String pentityKey = billObj.getString("pentitykey");
            if (projectId > 0L && !StringUtils.isBlank(pentityKey)) {
                //当前节点单据
                currentNode = BusinessDataServiceHelper.loadSingle(projectId, pentityKey);
                return getSrcBillTypeByCurrntNode(currentNode);
            } else {
                return "src_project";
            }
        } else {
            return getSrcBillTypeByCurrntNode(currentNode);
        }
    }

    /**
     * 返回单据来源单据类型
     *
     * @return src_project/src_bidpublish/src_decision/src_contract
     */
    public static String getSrcBillTypeByCurrntNode(DynamicObject currentNode) {

        // A pds_noticesupplier node is replaced by its src_project bill, or gives src_project
        // directly when it has no project. The previous flow node then selects one of the four
        // types. When it matches none, the bid open status decides: not opened or blank gives
        // src_bidpublish if the flow contains a bid-publish node and src_project otherwise, and
        // any other status gives src_decision.
        String preNodeNo;
        //供应商通知单
        String srcBillType = null;
        if ("pds_noticesupplier".equals(currentNode.getDataEntityType().getName())) {
            long projectId = currentNode.getLong("project.id");
            if (projectId == 0L) return "src_project";
            currentNode = BusinessDataServiceHelper.loadSingle(projectId, "src_project");
        }

        //上一单据节点编码
        preNodeNo = PdsFlowConfigUtils.getCurrPreviousNodeNo(currentNode);

        if (PdsBizNodeEnums.PROJECT.getValue().equals(preNodeNo)) {
            srcBillType = "src_project";
        } else if (PdsBizNodeEnums.BIDPUBLISH.getValue().equals(preNodeNo)) {
            srcBillType = "src_bidpublish";
        } else if (PdsBizNodeEnums.DECISION.getValue().equals(preNodeNo)) {
            srcBillType = "src_decision";
        } else if (PdsBizNodeEnums.CONTRACT.getValue().equals(preNodeNo)) {
            srcBillType = "src_contract";
        } else {
            String openStatus = currentNode.getString("openstatus");
            if (BidOpenStatusEnums.NOOPEN.getValue().equals(openStatus)
                    || StringUtils.isBlank(openStatus)) {
                if (PdsFlowConfigUtils.existsSpecificNode(currentNode, PdsBizNodeEnums.BIDPUBLISH.getValue())) {
                    srcBillType = "src_bidpublish";
                } else {
                    srcBillType = "src_project";
                }
            } else {
                srcBillType = "src_decision";
            }
        }
        return srcBillType;
    }

    /**
     * With a view, parameters come from the form's custom params; without one, from the context's
     * own map.
     */
    public static Map<String, Object> getParams(PdsMessageContext context) {
        return null == context.getView() ? context.getParamMap() : context.getView().getFormShowParameter().getCustomParams();
    }

    /**
     * 业务单据ID值
     *
     * @return
     */
    public static long getSrcBillId(PdsMessageContext context) {
        // A positive cached id is returned as is; otherwise the "srcbillid" parameter is tried. If
        // that is 0 and a view exists, it uses the parent view's primary key when the parent is a
        // valid bill type, and the form's project primary key otherwise. A 0 result is stored but
        // fails the "> 0" check, so the next call recomputes it.
        if (context.getSrcBillId() > 0L) {
            return context.getSrcBillId();
        }
        long srcBillId = PdsCommonUtils.object2Long(getParams(context).get("srcbillid"));
        if (srcBillId == 0L) {
            if (null != context.getView()) {
                if (PdsCommonUtils.isValidBillType(context.getView().getParentView())) {
                    srcBillId = PdsCommonUtils.getPkValue(context.getView().getParentView().getModel().getDataEntity());
                } else {
                    srcBillId = PdsCommonUtils.getPkValue(context.getView().getModel().getDataEntity().getDynamicObject("project"));
                }
            }
        }
        context.setSrcBillId(srcBillId);
        return context.getSrcBillId();
    }

    /**
     * 获取当前项目
     *
     * @return
     */
    public static DynamicObject getProjectObj(PdsMessageContext context) {
        // Loads pds_projectf7 once a positive source bill id is known. When the id is 0, nothing
        // is loaded, null is returned and the next call tries again.
        if (null == context.getProjectObj()) {
            long projectId = getSrcBillId(context);
            if (projectId > 0L) {
                context.setProjectObj(BusinessDataServiceHelper.loadSingle(projectId, "pds_projectf7"));
            }
        }
        return context.getProjectObj();
    }

    /**
     * 获取单据来源的单据，项目、开标、定标、合同
     *
     * @return
     */
    public static DynamicObject getSrcBillObj(PdsMessageContext context) {
        // Loads by the resolved source bill id and type, both of which are themselves cached on
        // the context.
        if (null == context.getSrcBillObj()) {
            context.setSrcBillObj(BusinessDataServiceHelper.loadSingle(getSrcBillId(context), getSrcBillType(context)));
        }
        return context.getSrcBillObj();
    }


    /**
     * 文书模版
     *
     * @param billType
     * @param letterType
     * @param sendTypeNumber
     * @return
     */
    public static DynamicObject getDocTplObj(PdsMessageContext context, String billType, String letterType, String sendTypeNumber) {
        // The cache key is the letter type, "_" and the send-type name: letter type L with the
        // email code gives "L_email", and an unknown code gives "L_". billType is not part of the
        // key. A null template is stored but fails the null check, so it is looked up again. Keys
        // preloaded by getLettersTypeSendType_tplObjMap end in "_portal" and are hit here for
        // portal sends.
        String key = PdsCommonUtils.buildString(letterType, "_", getSendType(sendTypeNumber));
        //取缓存的文书模版
        DynamicObject tplObj = context.getLettersTypeSendType_tplObjMap().get(key);
        if (null == tplObj) {
            tplObj = PdsDocTplUtil.getDocTpl(context, billType, sendTypeNumber, letterType);
            context.getLettersTypeSendType_tplObjMap().put(key, tplObj);
        }
        return tplObj;
    }

    /**
     * 文书类型
     *
     * @return
     */
    public static String getLettetType(PdsMessageContext context) {
        // A missing parameter is stored as "", so it is cached and not re-read.
        if (null == context.getLettersType()) {
            context.setLettersType(PdsCommonUtils.object2String(getParams(context).get("letterstype"), ""));
        }
        return context.getLettersType();
    }


    /**
     * Does nothing without a view, so it can be called from contexts that have no form.
     */
    public static void updateView(PdsMessageContext context, String... entitys) {
        if (null != context.getView()) {
            for (String entity : entitys) {
                context.getView().updateView(entity);
            }
        }
    }

    /**
     * Returns null once the bill has a nonzero id. Otherwise it returns "1" when there is no view,
     * and the "noticesupplier_isnew" custom parameter (possibly null) when there is one.
     */
    public static String isNew(PdsMessageContext context) {
        DynamicObject notifyObj = context.getBillObj();
        if (null != notifyObj && 0L != notifyObj.getLong("id"))return null;
        return null == context.getView() ? "1" : (String) context.getView().getFormShowParameter().getCustomParam("noticesupplier_isnew");

    }

    /**
     * getNotifySupObj treats the context's bill object as the source bill, so the context must
     * hold the source bill on entry. Afterwards it holds either the existing notice or a newly
     * created, saved one, reloaded with only id and billstatus.
     */
    public static DynamicObject getOrCreateNotifySupObj(PdsMessageContext context) {
        //查询通知供应商对象
        getNotifySupObj(context);
        if (null == context.getBillObj()) {
            // The new object is placed on the context before the init calls, which receive only
            // the context.
            DynamicObject billObj = BusinessDataServiceHelper.newDynamicObject("pds_noticesupplier");
            context.setBillObj(billObj);
            PdsMessageFacade.initBaseInfo(context);
            PdsMessageFacade.initPublisher(context);
            PdsMessageFacade.initPortalMessage(context);
            PdsMessageFacade.initSupplier(context);
            PdsMessageFacade.initLettersTpl(context);
            PdsMessageFacade.initPage(context);
            PdsCommonUtils.saveDynamicObjects(billObj);
            // Reloading after the save gives a light object carrying only the persisted id and
            // status.
            context.setBillObj(BusinessDataServiceHelper.loadSingle(PdsCommonUtils.getPkValue(billObj), "pds_noticesupplier", "id,billstatus"));
        }
        return context.getBillObj();
    }

    public static void getNotifySupObj(PdsMessageContext context) {
        //查询通知供应商对象
        DynamicObject obj = null == context.getBillObj() ? null : queryNotifySupObj(context.getBillObj(), context.getLettersType(), false);
        if (null != obj) {
            context.setBillObj(BusinessDataServiceHelper.loadSingle(obj.getLong("id"), "pds_noticesupplier", "id,billstatus"));
        } else {
            context.setBillObj(null);
        }
    }

    /**
     * 查询通知供应商对象
     *
     * @param billObj
     * @return
     */
    public static DynamicObject queryNotifySupObj(DynamicObject billObj, String lettersType, boolean isAudit) {
        // The source bill's primary key is used as the project id and its entity name as the
        // source bill type.
        Set<String> lettersTypes = null == lettersType ? null : PdsCommonUtils.buildSet(lettersType);
        return queryNotifySupObj(PdsCommonUtils.getPkValue(billObj), billObj.getDataEntityType().getName(), lettersTypes, isAudit);
    }

    /**
     * 查询通知供应商对象
     *
     * @param projectId
     * @param srcBillType
     * @param lettersTypes
     * @param isAudit  是否为审核状态
     * @return
     */
    public static DynamicObject queryNotifySupObj(long projectId, String srcBillType, Set<String> lettersTypes, boolean isAudit) {
        // Filters by project and source bill type, adds the audit status when isAudit is true, and
        // matches a letter type on any supplier row when a set is given. Only one row's id is
        // returned.
        QFilter qfilters = new QFilter("project", "=", projectId);
        qfilters.and("srcbilltype", "=", srcBillType);
        if (isAudit) {//只查询已审核的通知
            qfilters.and("billstatus", "=", BillStatusEnum.AUDIT.getVal());
        }
        if (null != lettersTypes) {
            qfilters.and("supplierentry.supletterstype", "in", lettersTypes);
        }
        return QueryServiceHelper.queryOne("pds_noticesupplier", "id", qfilters.toArray());
    }

    /**
     * 返回发送方式
     *
     * @param tplKey
     * @return
     */
    public static String getSendTypeNumber(String tplKey) {
        // Maps the five template keys to send-type codes and anything else to "". It is the
        // inverse of getSendType: getSendType(getSendTypeNumber("emailtpl")) is "email".
        String sendTypeNumber = "";
        if ("portaltpl".equals(tplKey)) {
            //站内消息通知
            sendTypeNumber = "C020301";
        } else if ("emailtpl".equals(tplKey)) {
            //邮件通知
            sendTypeNumber = "C020302";
        } else if ("messagetpl".equals(tplKey)) {
            //短信通知
            sendTypeNumber = "C020303";
        } else if ("yzjtpl".equals(tplKey)) {
            //云之家通知
            sendTypeNumber = "C020304";
        } else if ("weixintpl".equals(tplKey)) {
            //微信通知
            sendTypeNumber = "C020305";
        }
        return sendTypeNumber;
    }

    /**
     * 返回发送方式
     * @param sendTypeNumber
     */
    public static String getSendType(String sendTypeNumber) {
        // Unknown or null codes give "", which still produces a usable cache key in getDocTplObj.
        String sendType = "";
        if ("C020301".equals(sendTypeNumber)) {
            //站内消息通知
            sendType = "portal";
        } else if ("C020302".equals(sendTypeNumber)) {
            //邮件通知
            sendType = "email";
        } else if ("C020303".equals(sendTypeNumber)) {
            //短信通知
            sendType = "message";
        } else if ("C020304".equals(sendTypeNumber)) {
            //云之家通知
            sendType = "yzj";
        } else if ("C020305".equals(sendTypeNumber)) {
            //微信通知
            sendType = "weixin";
        }
        return sendType;
    }

    /**
     * 项目/开标的通知供应商按钮，是否勾选需要发函
     *
     * @param context
     * @return
     */
    public static boolean isNeedSendLetters(ExtPluginContext context) {
        // Only project and bid-publish bills are gated, by their srctype's isneedinvite flag, and
        // a missing srctype returns false. Every other entity returns true.
        String entityName = context.getBillObj().getDataEntityType().getName();
        if ("src_project".equals(entityName)
                || "src_bidpublish".equals(entityName)) {//项目、开标
            DynamicObject srcTypeObj = context.getBillObj().getDynamicObject("srctype");
            if (null == srcTypeObj) return false;
            boolean isNeedInvite = srcTypeObj.getBoolean("isneedinvite");
            if (!isNeedInvite)return false;
        }
        return true;
    }

    /**
     * Only the first parameter is read, so params must hold at least one element.
     */
    public static boolean isMatchFlowParam(ExtPluginContext context, String[] params) {
        //第1个参数：是否执行
        if (!PdsCommonUtils.object2Boolean(params[0])) {
            return false;
        }
        return true;
    }

    /**
     * A non-empty second parameter is a comma list of letter types, each mapped to "portal":
     * {"true","A,B"} gives {A: portal, B: portal}. Otherwise the default letter type is mapped to
     * "portal". The context map is replaced, so getSendTypeBySrcBillType then returns it
     * unchanged.
     */
    public static void getLettersType_sendTypesMap(ExtPluginContext context, PdsMessageContext msgContext, String pluginName_number, String[] params) {
        //取流程参数-通知文书类型|发送方式
        Map<String, String> lettersType_sendTypesMap = new HashMap<>(1);
        String lettersType = getDefaultLettersType(context);
        String sendType = "portal";
        if (params.length >= 2 && params[1].length() > 0) {
            //第2个参数
            String[] lettersTypes = params[1].split("\\,");
            for (String singleLettersType : lettersTypes) {
                lettersType_sendTypesMap.put(singleLettersType, sendType);
            }
        } else {
            //未配置文书类型时使用默认文书类型
            lettersType_sendTypesMap.put(lettersType, sendType);
        }
        msgContext.setLettersType_sendTypesMap(lettersType_sendTypesMap);
    }

    /**
     * A non-empty third parameter holds comma-separated "type|number" pairs. Each template found
     * by number with a positive id is stored under "type_portal". Entries without "|" or with
     * unknown numbers are skipped, so "A|T1,B" yields at most the key "A_portal". Without this
     * parameter, the context's template map is left as it was.
     */
    public static void getLettersTypeSendType_tplObjMap(ExtPluginContext context, PdsMessageContext msgContext, String pluginName_number, String[] params) {
        if (params.length >= 3 && params[2].length() > 0) {
            Map<String, DynamicObject> lettersTypeSendType_tplObjMap = new HashMap<>(1);
            //(流程参数:第三个参数)通知类型|文书模板编码[,通知类型|文书模板编码]
            String[] doctpls = params[2].split("\\,");
            for (String doctplEntry : doctpls) {
                String[] doctplParts = doctplEntry.split("\\|");
                if (doctplParts.length >= 2) {
                    String lettersType_sendTypes = new StringBuilder().append(doctplParts[0]).append('_').append("portal").toString();
                    String docNumber = doctplParts[1];

                    DynamicObject docTplObj = PdsCommonUtils.loadBillObjByQFilter("pds_doctpl", new QFilter("number", "=", docNumber), "number");
                    if (null != docTplObj && PdsCommonUtils.getPkValue(docTplObj) > 0L) {
                        lettersTypeSendType_tplObjMap.put(lettersType_sendTypes, docTplObj);
                    }
                }
            }
            msgContext.setLettersTypeSendType_tplObjMap(lettersTypeSendType_tplObjMap);
        }
    }

    /**
     * The fourth parameter, when present, is read as a boolean; otherwise the context flag is not
     * touched.
     */
    public static void getOnlyShowWinDetail(ExtPluginContext context, PdsMessageContext msgContext, String pluginName_number, String[] params) {
        if (params.length >= 4 && params[3].length() > 0) {
            //第四个参数：是否只显示中标详情
            boolean isOnylWin = PdsCommonUtils.object2Boolean(params[3]);
            msgContext.setOnlyShowWinDetail(isOnylWin);
        }
    }

    /**
     * Project and bid-publish bills default to the invite letter type, and every other bill to the
     * win type.
     */
    public static String getDefaultLettersType(ExtPluginContext context) {
        String entityName = context.getBillObj().getDataEntityType().getName();
        if ("src_project".equals(entityName)
                || "src_bidpublish".equals(entityName)) {//项目、开标
            //项目、开标单据，通知供应商默认是邀请类型
            return PdsLettersTypeEnum.INVITE.getVal();
        } else {
            //通知中标
            return PdsLettersTypeEnum.WIN.getVal();
        }
    }


}
