/*
 * Hosts a bill's component forms, one per configured business object, and drives them through the
 * bill's life cycle. The bill-form events (beforeBindData, propertyChanged, beforeDoOperation,
 * afterDoOperation, beforeClose) each first call initParam to capture the view, model and page
 * cache, then load, clear or operate the components. Each component is opened into a numbered slot
 * ("tabpageap"+i in tab mode, "compcontainer"+i when the template's showtype is "2") and tracked
 * in the page cache both ways: slot to pageId, compKey to pageId and pageId to compKey. The bill
 * operations save, submit, unsubmit and unaudit are passed on to every open component form, and
 * those still loading block the listed operations.
 */
package kd.scm.pds.common.comptpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.BizLog;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.IFormController;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.thread.ThreadPoolServiceFactory;
import kd.scm.common.util.ParamUtil;
import kd.scm.pds.common.concurrent.PdsCompDataLoadTask;
import kd.scm.pds.common.util.ComponentUtils;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.pds.common.util.PdsBizNodeUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsDefaultConfigUtil;
import kd.scm.pds.common.util.PdsMetadataUtil;
import kd.scm.pds.common.util.TemplateUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 组件模板实现
 */
public class PdsCompTplServiceImpl implements IPdsCompTplService {

    /**
     * Captured from the event context by initParam; each event entry point refreshes these before
     * use, so helpers called afterwards share the same view, model and page cache.
     */
    IFormView view;
    IDataModel model;
    IPageCache pageCache;

    /**
     * 初始化
     */
    @Override
    public void initParam(final PdsCompTplContext context) {
        // Called at the start of every event method, because the same service instance handles
        // several events and must work on the context of the current one.
        this.view = context.getView();
        this.model = context.getModel();
        this.pageCache = context.getCache();
    }

    public IFormView getView() {
        return this.view;
    }

    public IDataModel getModel() {
        return this.model;
    }

    public IPageCache getPageCache() {
        return this.pageCache;
    }

    /**
     * 操作执行前事件，公共控制
     * 
     * @param context
     */
    @Override
    public void beforeDoOperation(final PdsCompTplContext context) {
        // Re-captures the context before reading the event arguments; an operation already
        // cancelled by earlier handlers is left untouched.
        this.initParam(context);
        final BeforeDoOperationEventArgs evt = context.getBeforeDoOperationEventArgs();
        if (evt.isCancel()) {
            return;
        }
        final AbstractOperate op = (AbstractOperate)evt.getSource();
        final String operateKey = op.getOperateKey();
        switch (operateKey) {
            // Remembers which component tab is active so that the reload after the refresh can
            // reopen the same component rather than the first one.
            case "refresh": {
                // 刷新前缓存页面
                this.cacheCurrentTabPage();
                break;
            }
            // Rebuilds from the template: components are hidden first, then the tplentry rows of
            // this template (and rows with no template) are deleted and recreated from the
            // template's compentry, and only then loaded, because loadComponents reads its
            // component list from those rows.
            case "refreshcomp": {
                final DynamicObject template = this.model.getDataEntity().getDynamicObject("template");
                if (null != template) {
                    this.clearComponents();
                    // 删除模板子单据体 数据
                    this.delTplentryData(template);
                    // 创建模板子单据体 数据
                    this.createTplentryData(template);
                    // 加载组件
                    this.loadComponents(template);
                }
                break;
            }
            case "reloadcomp": {
                // 重新加载模板组件
                this.reloadCompByTemplate();
                break;
            }
            // Print operations get an extra option only when the configured reference query count
            // is positive; a zero or missing setting leaves the option untouched.
            case "print":
            case "printpreview": {
                final OperateOption option = op.getOption();
                final Map<String, Object> extParam = new HashMap<>(1);
                final long printRefQuerycount =
                    PdsCommonUtils.object2Long(ParamUtil.getParamObj("0DUM2+6E41IA", "printrefquerycount"));
                if (printRefQuerycount > 0) {
                    extParam.put("REF_QUERY_COUNT", String.valueOf(printRefQuerycount));
                    // 打印引用数据查询条数通过扩展参数传递
                    option.setVariableValue("extParam", SerializationUtils.toJsonString(extParam));
                }
                break;
            }
            // Any other operation first checks that the components it needs have loaded; if not,
            // the event has already been cancelled by continueDoOpByLoadedComp and nothing else
            // runs.
            default:
                if (this.continueDoOpByLoadedComp(evt)) {
                    // On save or submit the bill itself is persisted first when it has no id yet,
                    // and its own primary key is copied into parentid, so components can be linked
                    // to it in setCompDefaultVal.
                    if ("save".equals(operateKey) || "submit".equals(operateKey)) {
                        // 校验通过保存单据，设置父ID
                        this.saveData();
                        this.setParentId();
                    }
                    // The pds_op_isrepeat marker is set before running component operations so
                    // that a second pass of the same operate option skips them; a failure in any
                    // component cancels the bill operation.
                    if (null != op.getOption() && !op.getOption().containsVariable("pds_op_isrepeat")) {
                        op.getOption().setVariableValue("pds_op_isrepeat", "1");
                        if (!this.doOperation(operateKey)) {
                            // 组件操作
                            evt.setCancel(true);
                            return;
                        }
                    }
                }
                break;
        }
    }

    /**
     * 校验组件是否加载完成
     * 
     * @param evt
     *            操作事件
     * @return
     */
    public boolean continueDoOpByLoadedComp(final BeforeDoOperationEventArgs evt) {
        // Returns false and cancels the event when a required component is still loading; a save
        // from a to-do task (option carries "taskid") skips this check.
        final AbstractOperate op = (AbstractOperate)evt.getSource();
        final String operateKey = op.getOperateKey();
        if (null != op.getOption() && op.getOption().containsVariable("taskid") && "save".equals(operateKey)) {
            // 待办任务中的保存不校验组件加载
            return true;
        } else if (!this.isLoadedComp(operateKey)) {
            evt.setCancel(true);
            return false;
        }
        return true;
    }

    /**
     * 是否执行组件操作
     *
     * @param opKey
     *            操作key <br>
     * @return boolean<br>
     */
    public boolean isDoOperation(final String opKey) {
        // 其他操作不处理，需要特殊处理的操作可覆盖当前方法
        switch (opKey) {
            // Only these four operations are forwarded to component forms by doOperation; for any
            // other key doOperation returns true at once. Subclasses may override to widen the
            // list.
            case "save":
            case "submit":
            case "unsubmit":
            case "unaudit":
                return true;
            default:
                return false;
        }
    }

    /**
     * 重新加载模板组件
     */
    public void reloadCompByTemplate() {
        // Does nothing without a template; otherwise caches the active tab, hides every slot and
        // reloads the components, so the reloaded tab set reopens on the same component.
        final Object template = this.getModel().getValue("template");
        if (template != null) {
            final DynamicObject templateObj = (DynamicObject)template;
            // 刷新前缓存页面
            this.cacheCurrentTabPage();
            this.clearComponents();
            // 重新加载组件
            this.loadComponents(templateObj);
        }
    }

    /**
     * 绑定数据后事件，公共控制
     * 
     * @param context
     */
    @Override
    public void afterBindData(final PdsCompTplContext context) {
        this.initParam(context);
    }

    /**
     * 操作执行后事件，公共控制
     * 
     * @param context
     */
    @Override
    public void afterDoOperation(final PdsCompTplContext context) {
        // Reloads the components after status-changing operations so they show the new bill
        // status, and opens configuration pages for the two config operations.
        final AfterDoOperationEventArgs afterDoOperationEvt = context.getAfterDoOperationEventArgs();
        this.initParam(context);
        final String opKey = afterDoOperationEvt.getOperateKey();
        switch (opKey) {
            case "save":
            case "submit":
            // save, submit and unsubmit fall through into the audit case and reload; only a submit
            // under submit-and-audit stops here, leaving the reload to the audit that follows.
            case "unsubmit":
                // 提交即审核时，提交后不重新加载组件
                if (this.isSubmitAndAudit() && "submit".equals(opKey)) {
                    break;
                }
            case "audit":
            case "unaudit": {
                this.reloadCompByTemplate();
                break;
            }
            case "querycompconfig": {
                this.quereyComconfig("pds_compconfig");
                break;
            }
            case "defaultvalueconfig": {
                this.quereyComconfig("pds_defaultconfig");
                break;
            }
            default:
                break;
        }
    }

    /**
     * Opens the configuration record behind the active component tab, either its page
     * configuration ("pds_compconfig") or its default-value configuration ("pds_defaultconfig").
     */
    public void quereyComconfig(final String entityName) {
        // The lookup relies on the active tab, which does not exist in flat mode, so the request
        // is refused there.
        if (this.isPlain()) {
            this.getView().showMessage(
                ResManager.loadKDString("组件平铺展示不支持查看。", "PdsCompTplServiceImpl_9", "scm-pds-common"));
            return;
        }
        final Tab tab = this.getView().getControl("tabap");
        final String currentTab = tab.getCurrentTab();// 获取当前组件
        // The page cache maps the tab key to the component's pageId; a null pageId yields a null
        // view and the "not initialised" message.
        final String pageId = this.getPageCache().get(currentTab);
        final BillView compView = (BillView)this.getView().getView(pageId);
        if (null == compView) {
            this.getView().showMessage(ResManager.loadKDString("组件未初始化完成。", "PdsCompTplServiceImpl_10", "scm-pds-common"));
        } else {
            // 获取配置
            final String fieldName = "pds_compconfig".equals(entityName) ? "comppageconfig" : "defaultvalueconfig";
            Object objValue = compView.getModel().getValue(fieldName);
            // A missing default-value configuration on the component form falls back to one
            // derived from the bill, the bill entity and the component entity.
            if (null == objValue && "pds_defaultconfig".equals(entityName)) {
                objValue = PdsDefaultConfigUtil.getCompDefatultConfig(this.getModel().getDataEntity(), this.getView().getEntityId(),
                    compView.getEntityId());
            }
            if (null != objValue) {
                final DynamicObject configObj = (DynamicObject)objValue;
                try {
                    // 打开
                    OpenFormUtils.openBasePage(this.getView(), entityName, PdsCommonUtils.object2Long(configObj.getPkValue()),
                        BillOperationStatus.EDIT, ShowType.MainNewTabPage, null, null);
                } catch (final Exception e) {
                    // If opening fails, the configuration's number and name are shown as
                    // "number_name" so the user can locate it manually.
                    final StringBuilder message = new StringBuilder();
                    message.append(configObj.getString("number")).append("_");
                    message.append(configObj.getString("name"));
                    this.getView().showMessage(message.toString());
                }
            } else {
                this.getView().showMessage(ResManager.loadKDString("未找到配置。", "PdsCompTplServiceImpl_11", "scm-pds-common"));
            }
        }
    }

    /**
     * 绑定数据前事件，公共控制
     * 
     * @param context
     */
    @Override
    public void beforeBindData(final PdsCompTplContext context) {
        // A preview request replaces normal loading entirely, so the method returns once the
        // preview template is in place.
        this.initParam(context);
        // 设置预览模板
        if (this.setPreViewTemplate()) {
            return;
        }
        final Object template = this.model.getValue("template");
        if (template != null) {
            final DynamicObject templateObj = (DynamicObject)template;
            // Slots are hidden before loading in both branches, so no component from an earlier
            // binding stays visible; with no template, all components stay hidden.
            this.clearComponents();
            this.loadComponents(templateObj);
        } else {
            // 把无模板的情况考虑进来，隐藏可能已依据模板加载好的组件。
            this.clearComponents();
        }
        // 无创建人时初始化创建人、创建时间
        this.initCreatorInfo();
    }

    /**
     * 属性变更事件，公共控制
     * 
     * @param context
     */
    @Override
    public void propertyChanged(final PdsCompTplContext context) {
        this.initParam(context);
        final PropertyChangedArgs e = context.getPropertyChangeArgs();
        // Reacts only to changes of the template field. The old template's tplentry rows are
        // dropped first, then the new template's rows are recreated and its components loaded.
        if ("template".equals(e.getProperty().getName())) {
            ChangeData[] changeData = e.getChangeSet();
            // 获取旧值
            Object oldVal = changeData[0].getOldValue();
            if (null != oldVal && oldVal instanceof DynamicObject) {
                // 删除原模版子单据体
                this.delTplentryData((DynamicObject)oldVal);
            }
            // 获取新值
            Object newVal = changeData[0].getNewValue();
            if (null != newVal && newVal instanceof DynamicObject) {
                DynamicObject template = (DynamicObject)newVal;
                this.clearComponents();
                // 删除新模板子单据体数据
                this.delTplentryData(template);
                // 创建模板子单据体数据
                this.createTplentryData(template);
                // 加载组件
                this.loadComponents(template);
            } else {
                // 无模板时，直接隐藏所有组件
                this.clearComponents();
            }
        }
    }

    /**
     * Page cache key holding the compKey of the tab that was active before a reload; a compKey is
     * stored rather than a pageId because reloading gives components new pageIds.
     */
    private static String CURRENTTABPAGE = "currenttabpage";

    /**
     * Stores nothing in flat mode or when the active tab has no component page; otherwise it
     * follows tab key to pageId to compKey through the page cache.
     */
    public void cacheCurrentTabPage() {
        final boolean isPalain = this.isPlain();
        if (!isPalain) {
            final Tab tab = this.getView().getControl("tabap");
            final String currTab = tab.getCurrentTab();// 获取当前组件
            final IPageCache cache = this.getPageCache();
            final String pageId = cache.get(currTab);
            if (null != pageId) {
                final String compKey = cache.get(pageId);
                cache.put(CURRENTTABPAGE, compKey);
            }
        }
    }

    /**
     * 初始化创建人和创建时间
     */
    public void initCreatorInfo() {
        // Only a bill without a creator gets the current user and the server time, so reopening an
        // existing bill keeps its original creator.
        final DynamicObject obj = this.getModel().getDataEntity();
        final DynamicObject creator = obj.getDynamicObject("creator");
        if (null == creator) {
            this.getModel().setValue("creator", RequestContext.get().getCurrUserId());
            this.getModel().setValue("createtime", TimeServiceHelper.now());
        }
    }

    /**
     * 范围前缀模糊隐藏对应的tabPage
     * 
     * @param tarKey
     */
    public void hideTabPage(final String tarKey) {
        this.hideContainer(tarKey);
    }

    /**
     * Hides the slots tarKey+0 through tarKey+getMaxComponentSize() and removes those slot keys
     * from the page cache; with the default size of 20 that is 21 keys, e.g. "tabpageap0" to
     * "tabpageap20". The compKey and pageId entries are left in the cache.
     */
    public void hideContainer(final String tarKey) {
        final List<String> removePageList = new ArrayList<>(8);
        final String[] tragetPageArr = new String[this.getMaxComponentSize() + 1];
        final IFormView view = this.getView();
        for (int i = 0; i <= this.getMaxComponentSize(); i++) {
            final String targetPage = tarKey + i;
            tragetPageArr[i] = targetPage;
            removePageList.add(targetPage);
        }
        if (removePageList.size() > 0) {
            view.setVisible(Boolean.FALSE, tragetPageArr);
            this.getPageCache().batchRemove(removePageList);
        }
    }

    /**
     * 动态加载组件
     * 
     * @param compTpl
     */
    public void loadComponents(final DynamicObject compTpl) {
        // A null template only produces a tip; callers such as beforeBindData have usually cleared
        // the slots already.
        if (compTpl == null) {
            this.getView().showTipNotification(ResManager.loadKDString("模板不存在。", "PdsCompTplServiceImpl_1", "scm-pds-common"));
            return;
        }
        final IFormView view = this.getView();

        // The template's showtype decides the layout: flat mode uses "compcontainer" slots and
        // hides the component info panel, tab mode uses "tabpageap" slots and expands the panel.
        final boolean isPlain = this.isPlain();
        final String tarContainerKey = this.getShowCompPanelKey(isPlain);

        if (isPlain) {
            // 平铺时隐藏组件信息面板
            view.setVisible(Boolean.FALSE, new String[] {"pl_componentinfo"});
        } else {
            // 页签模式展开并显示组件信息面板
            final Container container = this.getView().getControl("pl_componentinfo");
            container.setCollapse(false);
            view.setVisible(Boolean.TRUE, new String[] {"pl_componentinfo"});
        }

        // The component keys come from the bill's tplentry rows in order, minus any rejected by
        // isShowComponent; the LinkedHashSet keeps that order and drops duplicates, and the order
        // decides the slot index.
        final List<String> compKeyList = this.getShowCompKeyList();
        final Set<String> compKeySet = this.removeUnShowCompKey(compKeyList);
        String currPage = null;// 页面标识
        final int maxComponentSize = this.getMaxComponentSize();
        // More components than slots aborts the whole load with a tip instead of loading only the
        // first ones.
        if (compKeySet.size() > maxComponentSize) {
            view.showTipNotification(String.format(
                ResManager.loadKDString("显示组件最多为%1$s个。", "PdsCompTplServiceImpl_2", "scm-pds-common"), maxComponentSize));
            return;
        }
        // 3个及以上组件启用多线程加载组件数据
        final boolean isLoadByThread = this.isLoadByThread(compKeySet);
        // 组件key和PageId的映射
        final ConcurrentHashMap<String, String> compPageIdMap = new ConcurrentHashMap<>(compKeySet.size());
        // 等待各组件加载完成的计数器
        final CountDownLatch countDownLatch = new CountDownLatch(compKeySet.size());
        int i = 0;
        // Slot i goes to the i-th component: three components in tab mode fill tabpageap0,
        // tabpageap1 and tabpageap2.
        for (final String compKey : compKeySet) {
            final String targetPage = tarContainerKey + i;
            if (isLoadByThread) {
                // 缓存组件未加载标记
                this.cacheUnLoadComp(compKey, 1);
                // 构建线程上下文
                final PdsCompDataLoadContext context = this.getLoadContext(targetPage, compKey, isPlain);
                context.setCountDownLatch(countDownLatch);
                context.setCompPageIdMap(compPageIdMap);
                final PdsCompDataLoadTask task = new PdsCompDataLoadTask(context);
                // 提交任务
                ThreadPoolServiceFactory.create().execute(task, "scm.pds.COMPDATA_LOAD_WORKER");
            } else {
                // Single-threaded path: opens the form now and caches its pageId at once; the
                // first component's slot becomes the tab to activate.
                String compPageId = null;
                compPageId = this.showComponet(targetPage, compKey, isPlain);
                if (compPageId != null) {
                    // 缓存加载项页面id 和compkey的关联关系
                    this.cacheComponentPageId(compKey, targetPage, compPageId);
                    if (i == 0) {
                        currPage = targetPage;
                    }
                }
            }
            i++;
        }
        // 多线程加载完毕后缓存各组件的pageId
        if (isLoadByThread) {
            // An interrupt is only logged; the loop below then caches whatever pageIds are present
            // in the map at that point.
            try {
                countDownLatch.await();
            } catch (final InterruptedException e) {
                BizLog.log("contDaowLatch exception :" + e.getMessage());
            }
            // Recomputes the same slot numbering as the submit loop, so each compKey is cached
            // against the slot its task was given; a component whose map entry is missing is
            // skipped.
            i = 0;
            for (final String compKey : compKeySet) {
                final String targetPage = tarContainerKey + i;
                final String compPageId = compPageIdMap.get(compKey);
                if (compPageId != null) {
                    // 缓存加载项页面id 和compkey的关联关系
                    this.cacheComponentPageId(compKey, targetPage, compPageId);
                    if (i == 0) {
                        currPage = targetPage;
                    }
                }
                i++;
            }
        }
        // Tabs are activated only in tab mode and only if at least one component opened; a slot
        // remembered by cacheCurrentTabPage takes priority over the first slot.
        if ((null != currPage) && !isPlain) {// 平铺模式不支持激活页签
            // 如果有缓存
            final String cacheTabPage = this.getCurrTabPageByCache();
            if (null != cacheTabPage) {
                currPage = cacheTabPage;
            }
            this.activeTab(currPage);
        }
    }

    /**
     * Threaded loading needs both at least three components and the global switch in
     * ComponentUtils; two components always load on the request thread.
     */
    private boolean isLoadByThread(final Set<String> compKeySet) {
        boolean isLoadByThread = compKeySet.size() >= 3;
        // 未开启多线程加载组件数据时不使用多线程
        if (!ComponentUtils.isLoadCompDataByThread()) {
            isLoadByThread = false;
        }
        return isLoadByThread;
    }

    /**
     * Builds everything the load task needs beforehand: view, slot, compKey, hidden flag, entity
     * filter flag and the open parameters with their status already set.
     */
    private PdsCompDataLoadContext getLoadContext(final String targetPage, final String compKey, final boolean isPlain) {
        final PdsCompDataLoadContext context = new PdsCompDataLoadContext();
        context.setView(this.getView());
        context.setPlain(isPlain);
        context.setTargetPage(targetPage);
        context.setCompKey(compKey);
        // 是否隐藏组件
        final boolean isHidenComp = this.isHidenComp(compKey);
        context.setHidenComp(isHidenComp);
        final String entityKey = this.getView().getEntityId();
        // 是否需要按实体标识过滤
        final boolean isNeedFilterEntityKey = this.isNeedFilterEntityKey(entityKey, compKey);
        context.setNeedFilterEntityKey(isNeedFilterEntityKey);
        // 构建open参数
        final BillShowParameter bs = this.getShowParam(compKey, targetPage);
        this.setComponentStatus(bs);
        context.setBs(bs);
        return context;
    }

    /**
     * Returns the slot key prefix; slot keys are formed by appending the index.
     */
    public String getShowCompPanelKey(final boolean isPlain) {
        String showCompPanelKey = null;
        if (isPlain) {
            showCompPanelKey = "compcontainer";
        } else {
            showCompPanelKey = "tabpageap";
        }
        return showCompPanelKey;
    }

    /**
     * 是否平铺
     * 
     * @return
     */
    public boolean isPlain() {
        // Without a template the bill is treated as tab mode; only showtype "2" means flat.
        boolean isPlain = false;
        final DynamicObject template = this.getView().getModel().getDataEntity().getDynamicObject("template");
        if (null == template) {
            return false;
        }
        final String showType = template.getString("showtype");
        if ("2".equals(showType)) {
            isPlain = true;
        }
        return isPlain;
    }

    /**
     * updateCache is called before reading the data entity so tplentry rows just created or
     * deleted by the model are visible to TemplateUtil.
     */
    public List<String> getShowCompKeyList() {
        // model 级缓存当前数据
        this.getModel().updateCache();
        // 获取当前数据
        final DynamicObject obj = this.getModel().getDataEntity(true);
        return TemplateUtil.getCompKeyListByTplEntry(obj);
    }

    /**
     * Filters through isShowComponent, which by default accepts everything; subclasses override it
     * to drop components.
     */
    public Set<String> removeUnShowCompKey(final List<String> compKeyList) {
        final Set<String> showCompKeySet = new LinkedHashSet<>(16);
        for (final String compKey : compKeyList) {
            if (!this.isShowComponent(compKey)) {// 未配置不显示
                continue;
            }
            showCompKeySet.add(compKey);
        }
        return showCompKeySet;
    }

    /**
     * 是否显示组件
     * 
     * @param compKey
     */
    public boolean isShowComponent(final String compKey) {
        // 默认不隐藏
        return true;
    }

    /**
     * Opens one component form into the given slot and returns its pageId. The unload marker is
     * written first, so save or submit stay blocked until the form is usable.
     */
    public String showComponet(final String targetPage, final String compKey, final boolean isPlain) {
        // 组件加载完成前 预先设置缓存 来控制 保存/提交/提审/撤销提审操作
        this.cacheUnLoadComp(compKey, 1);
        final BillShowParameter bs = this.getShowParam(compKey, targetPage);
        this.setComponentStatus(bs);
        final IFormView view = this.getView();
        view.setVisible(Boolean.TRUE, new String[] {targetPage});
        final String compTitle = this.getShowCompTitle(compKey);
        // Titles are set differently per layout: a flat container gets its "text" metadata
        // updated, a tab page gets setText; a slot control that is not found keeps its old title.
        if (isPlain) {
            final Container container = view.getControl(targetPage);
            if (container != null) {
                final Map<String, Object> prop = new HashMap<>(1);
                prop.put("text", new LocaleString(compTitle));
                this.getView().updateControlMetadata(targetPage, prop);
            }
        } else {
            final TabPage tabpage = view.getControl(targetPage);
            if (tabpage != null) {
                tabpage.setText(new LocaleString(compTitle));
            }
        }
        // When a component record already exists for this bill, its id is passed so the form opens
        // that record; otherwise the form opens as new.
        final DynamicObject component = this.getComponentData(compKey);
        if (null != component) {
            bs.setPkId(component.get("id"));
        }
        view.showForm(bs);
        final String pageId = bs.getPageId();// 获取页面标识
        // 如果配置 “隐藏组件”，则默认隐藏
        if (this.isHidenComp(compKey)) {
            // 隐藏当前组件，并手动加载子页面数据
            this.getView().setVisible(false, new String[] {targetPage});
            // 获取子页面的上下文
            final IFormView subView = this.getView().getView(pageId);
            final IFormController formController = subView.getService(IFormController.class);
            formController.loadData();
            // 发送子页面的前端指令
            this.getView().sendFormAction(subView);
        }
        return pageId;
    }

    /**
     * 获取组件参数值
     * 
     * @param compKey
     * @param targetPage
     * @return
     */
    public BillShowParameter getShowParam(final String compKey, final String targetPage) {
        // Each component opens inside its slot container (ShowType.InContainer with the slot as
        // target key), using the layout chosen by getLaylout and the parameters from
        // getCompParams.
        final BillShowParameter bs = new BillShowParameter();
        bs.setFormId(this.getLaylout(compKey));
        bs.getOpenStyle().setShowType(ShowType.InContainer);
        bs.getOpenStyle().setTargetKey(targetPage);
        final Map<String, Object> params = this.getCompParams(compKey);
        bs.setCustomParams(params);
        return bs;
    }

    /**
     * Lazily built map from component business object number to layout number; it is filled once
     * per service instance from the template selected at that time.
     */
    private Map<String, String> layoutMap = null;

    /**
     * Reloads the full template to read layoutentry, choosing the supplier or purchaser layout
     * column by isSup; a component with no layout or a blank layout opens with its compKey as the
     * form id.
     */
    public String getLaylout(final String compKey) {
        final Object template = this.getModel().getValue("template");
        // 取缓存里面值
        if (null == layoutMap) {
            layoutMap = new HashMap<>(4);
            if (template != null) {
                DynamicObject templateObj = (DynamicObject)template;
                templateObj =
                    BusinessDataServiceHelper.loadSingle(templateObj.getPkValue(), templateObj.getDynamicObjectType().getName());
                final DynamicObjectCollection cols = templateObj.getDynamicObjectCollection("layoutentry");
                if (cols.size() > 0) {
                    final boolean isSup = this.isSup();
                    final String layoutPro = isSup ? "layoutsup" : "layoutpur";
                    for (final DynamicObject col : cols) {
                        final String number = col.getString("layoutcomp.bizobject.number");
                        layoutMap.put(number, col.getString(layoutPro + ".number"));
                    }
                }
            }
        }
        final String layout = layoutMap.get(compKey);
        if (!StringUtils.isBlank(layout)) {
            return layout;
        } else {
            // 未配置布局时使用组件标识
            return compKey;
        }
    }

    /**
     * 是否为供应商
     * 
     * @return
     */
    public boolean isSup() {
        // Supplier users get supplier layouts, except when they are also company users and the
        // current entity is not a supplier node, in which case purchaser layouts are used.
        boolean isSupplier = false;
        if (PdsCommonUtils.isSupUser()) {
            isSupplier = true;
            final String entityKey = this.getView().getEntityId();
            if (PdsCommonUtils.isCompanyUser()) {
                // 兼容以供应商身份打开采购员节点单据
                final boolean isExists = PdsBizNodeUtils.isSupplierNode(entityKey);
                if (!isExists) {
                    isSupplier = false;
                }
            }
        }
        return isSupplier;
    }

    /** 是否隐藏组件配置 */
    private Map<String, Boolean> compHideMap = null;
    /** 工作流界面，是否隐藏组件配置 */
    private Map<String, Boolean> compWfHideMap = null;

    public static final String SUBMITANDAUDIT = "submitandaudit";

    /**
     * 是否隐藏组件 true 隐藏 false 不隐藏
     * 
     * @param compKey
     * @return
     */
    public Boolean isHidenComp(final String compKey) {
        // The template's isshowcomp is stored negated, so true means hidden. A component not in
        // the template is never hidden; a shown component can still be hidden on an approval page
        // when its iswfhidden flag is set.
        final Object template = this.getModel().getValue("template");
        if (null == compHideMap) {
            compHideMap = new HashMap<>(4);
            compWfHideMap = new HashMap<>(4);
            if (template != null) {
                DynamicObject templateObj = (DynamicObject)template;
                // 重新加载模板完整数据
                templateObj =
                    BusinessDataServiceHelper.loadSingle(templateObj.getPkValue(), templateObj.getDynamicObjectType().getName());
                final DynamicObjectCollection cols = templateObj.getDynamicObjectCollection("compentry");
                if (cols.size() > 0) {
                    for (final DynamicObject col : cols) {
                        final String number = col.getString("bizobject");
                        compHideMap.put(number, !col.getBoolean("isshowcomp"));
                        compWfHideMap.put(number, col.getBoolean("iswfhidden"));
                    }
                }
            }
        }
        final Boolean isHidecomp = compHideMap.get(compKey);
        if (null == isHidecomp) {
            return Boolean.FALSE;
        } else if (isHidecomp) {
            return Boolean.TRUE;
        } else {
            // 工作流界面，判断是否隐藏组件
            if (this.isApprovalPage()) {
                final Boolean isWfHidden = compWfHideMap.get(compKey);
                if (null != isWfHidden) {
                    return isWfHidden;
                }
            }
            return Boolean.FALSE;
        }
    }

    /**
     * 是否是审批页面
     */
    private boolean isApprovalPage() {
        // The page counts as an approval page when the custom parameter "taskid" is present and
        // not empty.
        final Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams == null) {
            return false;
        }
        final Object taskId = customParams.get("taskid");
        return ((taskId == null) || ("".equals(String.valueOf(taskId)))) ? false : true;
    }

    /**
     * 设置组件状态
     * 
     * @param bs
     */
    public void setComponentStatus(final BillShowParameter bs) {
        // In view mode components are read-only. In edit or add-new mode the bill status decides:
        // saved gives EDIT, submitted or audited only set the bill status, and any other value
        // opens the component as a new bill. Other form statuses leave the parameter unchanged.
        final OperationStatus opStatus = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.VIEW.name().equals(opStatus.name())) {
            bs.setBillStatus(BillOperationStatus.VIEW);
            bs.setStatus(OperationStatus.VIEW);
        } else if (OperationStatus.EDIT.name().equals(opStatus.name()) || OperationStatus.ADDNEW.name().equals(opStatus.name())) {
            final String billStatus = this.getModel().getDataEntity().getString("billstatus");
            if (BillStatusEnum.SAVE.getVal().equals(billStatus)) {
                bs.setBillStatus(BillOperationStatus.EDIT);
                bs.setStatus(OperationStatus.EDIT);
            } else if (BillStatusEnum.SUBMIT.getVal().equals(billStatus)) {
                bs.setBillStatus(BillOperationStatus.SUBMIT);
            } else if (BillStatusEnum.AUDIT.getVal().equals(billStatus)) {
                bs.setBillStatus(BillOperationStatus.AUDIT);
            } else {
                bs.setBillStatus(BillOperationStatus.ADDNEW);
                bs.setStatus(OperationStatus.ADDNEW);
            }
        }
    }

    /***
     * 获取组件显示名称
     * 
     * @param compKey
     * @return
     */
    public String getShowCompTitle(final String compKey) {
        // Title precedence: for a component covered by an attachment entry, the component name
        // configured on the source template in pds_tplconfig; otherwise the name on the current
        // template's compentry; failing either, the name from the component registration.
        final String entityKey = this.getView().getEntityId();
        final DynamicObject dataObj = this.getModel().getDataEntity(true);
        final DynamicObject template = dataObj.getDynamicObject("template");
        if (null != template) {
            // 获取附件单据分录
            final Map<String, Long> attachMapKeyMap = TemplateUtil.getAttachCompKeyMapByTplEntry(dataObj);
            final Long srcTemplateId = attachMapKeyMap.get(compKey);
            // 加载原单据的子单据
            if ((null != srcTemplateId) && (srcTemplateId > 0)) {
                final QFilter filter = new QFilter("id", "=", srcTemplateId);
                filter.and("compentry.bizobject", "=", compKey);
                final DynamicObjectCollection cols =
                    QueryServiceHelper.query("pds_tplconfig", "id,compentry.compname compname,compentry.bizobject bizobject",
                        filter.toArray());
                for (final DynamicObject compEntry : cols) {
                    final String compName = compEntry.getString("compname");
                    if (StringUtils.isNotBlank(compName)) {
                        return compName;
                    }
                }
            } else {
                // 原单取
                final DynamicObjectCollection compEntryCols = template.getDynamicObjectCollection("compentry");
                for (final DynamicObject compEntry : compEntryCols) {
                    final String bizObject = compEntry.getString("bizobject");
                    if (compKey.equals(bizObject)) {
                        final String compName = compEntry.getString("compname");
                        if (StringUtils.isNotBlank(compName)) {
                            return compName;
                        }
                    }
                }
            }
        }
        return PdsCommonUtils.getShowCompTitle(entityKey, compKey, this.getCompRegData(entityKey, compKey));
    }

    /***
     * 获取组件注册信息
     * 
     * @param entityKey
     * @param compKey
     * @return
     */
    public DynamicObject getCompRegData(final String entityKey, final String compKey) {
        return PdsCommonUtils.getCompRegData(entityKey, compKey);
    }

    /***
     * 获取组件数据
     * 
     * @param compKey
     * @return
     */
    public DynamicObject getComponentData(final String compKey) {
        final String selectProperties = "id";
        // A primary key of "0" marks a bill that has not been saved, which cannot own component
        // records, so no query is made.
        final Object pkValue = this.getModel().getDataEntity().getPkValue();
        if (String.valueOf(pkValue).equals("0")) {
            return null;
        }
        final String entityKey = this.getView().getEntityId();
        final QFilter filter = this.getCompQfilter(pkValue, entityKey, compKey);
        // queryOne reads only the id, which showComponet uses to open the existing record.
        return QueryServiceHelper.queryOne(compKey, selectProperties, new QFilter[] {filter});
    };

    /**
     * 是否需要按实体标识过滤组件数据
     * 
     * @param entityKey
     *            单据实体标识
     * @param compKey
     *            组件标识
     * @return
     */
    public boolean isNeedFilterEntityKey(final String entityKey, final String compKey) {
        // 默认不按实体标识过滤
        return false;
    }

    /**
     * Chooses between the filter that adds the bill entity key and the one using only the bill id
     * and compKey, according to isNeedFilterEntityKey, which defaults to false.
     */
    public QFilter getCompQfilter(final Object pkValue, final String entityKey, final String compKey) {
        QFilter filter = null;
        // 是否需要按实体标识过滤
        final boolean isNeddFilterEntityKey = this.isNeedFilterEntityKey(entityKey, compKey);
        if (isNeddFilterEntityKey) {
            filter = TemplateUtil.getComponentQfilter(String.valueOf(pkValue), entityKey, compKey);
        } else {
            filter = TemplateUtil.getComponentQfilter(String.valueOf(pkValue), compKey);
        }
        BizLog.log("###pdscomptplservice getComponetData filter:" + filter.toString());
        return filter;
    }

    /***
     * 获取组件参数值
     * 
     * @param compKey
     * @return
     */
    public Map<String, Object> getCompParams(final String compKey) {
        // Passes the operation currently being run (stored by doOperation) to the component form,
        // so reloads triggered by an operation can see which one it was; a blank value is not
        // passed.
        final Map<String, Object> params = new HashMap<>(1);
        final String currDoOperationOpKey = this.getPageCache().get("currDoOperationKey");
        if ((null != currDoOperationOpKey) && (currDoOperationOpKey.trim().length() > 0)) {
            params.put("currDoOperationKey", currDoOperationOpKey);
        }
        return params;
    }

    /***
     * 移除组件
     * 
     * @param compKey
     */
    public boolean removeComponent(final String compKey) {
        // Looks up the component's pageId, then searches the slots for the one holding that
        // pageId; the tab to its left is activated, the slot hidden and all three cache entries
        // for it removed. Returns false when the component is not open.
        final IPageCache cache = this.getPageCache();
        final String currPageId = cache.get(compKey);
        if (null == currPageId) {
            return false;
        }
        final boolean isPlain = this.isPlain();
        final String showCompPanelKey = this.getShowCompPanelKey(isPlain);
        int i = 0;
        while (i < this.getMaxComponentSize()) {
            final String targetPage = showCompPanelKey + i;
            final String pageId = cache.get(targetPage);
            if (!currPageId.equals(pageId)) {
                i++;
                continue;
            }
            // 激活上一组件
            if ((i - 1) >= 0) {
                this.activeTab(showCompPanelKey + (i - 1));
            }
            this.getView().setVisible(Boolean.FALSE, new String[] {targetPage});
            final List<String> removeKeyList = new ArrayList<>(4);
            removeKeyList.add(targetPage);
            removeKeyList.add(compKey);
            removeKeyList.add(pageId);
            cache.batchRemove(removeKeyList);
            return true;
        }
        return false;
    }

    /***
     * 增加组件
     * 
     * @param compKey
     */
    public boolean addComponent(final String compKey) {
        // Opens the component in the first slot with no cached pageId and activates it. Returns
        // true once a free slot is found, even when the form yields no pageId, and false when
        // every slot is taken.
        final IPageCache cache = this.getPageCache();
        final boolean isPlain = this.isPlain();
        final String showCompPanelKey = this.getShowCompPanelKey(isPlain);
        for (int i = 0; i < this.getMaxComponentSize(); i++) {
            final String targetPage = showCompPanelKey + i;
            String compPageId = cache.get(targetPage);
            if (null == compPageId) {
                compPageId = this.showComponet(targetPage, compKey, isPlain);
                if (compPageId != null) {
                    // 激活当前组件
                    this.activeTab(targetPage);
                    // 缓存加载项页面id 和compkey的关联关系
                    this.cacheComponentPageId(compKey, targetPage, compPageId);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * 清空组件
     */
    public void clearComponents() {
        // Hides both slot sets, because the layout may have switched between tab and flat since
        // the last load.
        this.hideTabPage("tabpageap");// 隐藏TabPage组件
        this.hideContainer("compcontainer");// 隐藏平铺组件
    }

    /**
     * 删除模板子单据体 数据
     * 
     * @param compTpl
     */
    public void delTplentryData(final DynamicObject compTpl) {
        // Collects the indexes first and deletes them in one call, so row indexes do not shift
        // during the scan. Template keys are compared as strings, so numeric keys of different
        // boxed types still match.
        final List<Integer> delRowIndex = new ArrayList<>();

        final DynamicObjectCollection compEntryCols = this.getModel().getEntryEntity("tplentry");
        final int rowCount = compEntryCols.getRowCount();

        for (int i = 0; i < rowCount; i++) {
            final DynamicObject col = compEntryCols.get(i);
            final DynamicObject template = col.getDynamicObject("tmp_template");
            // 未选择模板或者是模板相同的数据
            if (null == template || template.getPkValue().toString().equals(compTpl.getPkValue().toString())) {
                delRowIndex.add(i);
            }
        }
        final int[] delRows = new int[delRowIndex.size()];
        for (int i = 0; i < delRowIndex.size(); i++) {
            delRows[i] = delRowIndex.get(i);
        }
        this.getModel().deleteEntryRows("tplentry", delRows);
    }

    /**
     * 创建模板子单据体 数据
     * 
     * @param compTpl
     */
    public void createTplentryData(final DynamicObject compTpl) {
        // Row i of the setter takes compentry row i, so the new tplentry rows follow the
        // template's component order; a row missing bizobject or component leaves that column
        // unset.
        final AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        int i = 0;
        final TableValueSetter ts = new TableValueSetter();
        final DynamicObjectCollection compEntryCols = compTpl.getDynamicObjectCollection("compentry");
        for (final DynamicObject col : compEntryCols) {
            // 组件字段值赋值
            ts.set("tmp_template", compTpl.getPkValue(), i);
            final String bizObj = col.getString("bizobject");
            if (null != bizObj) {
                ts.set("tmp_bizobject", bizObj, i);
            }
            final DynamicObject component = col.getDynamicObject("component");
            if (null != component) {
                ts.set("tmp_component", component.getPkValue(), i);
            }
            i++;
        }
        model.batchCreateNewEntryRow("tplentry", ts);
    }

    /**
     * 执行组件业务操作
     *
     * @param opKey
     *            操作Key
     * @return boolean<br>
     */
    public boolean doOperation(String opKey) {
        // Operations not accepted by isDoOperation succeed without touching components.
        if (!this.isDoOperation(opKey)) {
            return true;
        }
        boolean existsFailOperation = false;
        // 组件操作成功需要重新加载
        final Map<String, String> reloadCompMap = new HashMap<>(8);
        final String realOpKey = opKey;
        // Stored so that forms reopened during this operation receive it through getCompParams.
        this.getPageCache().put("currDoOperationKey", opKey);
        final IFormView view = this.getView();
        final boolean isPlain = this.isPlain();
        final String showCompPanelKey = this.getShowCompPanelKey(isPlain);
        // 获取附件单据
        final List<String> attachCompKeyList = this.getAttachCompKeyList();
        // 获取当前单据业务按钮
        final Map<String, String> operateMap = PdsMetadataUtil.getOpreateMap(this.getView().getEntityId());
        final StringBuilder messageTipsSb = new StringBuilder();
        // 是否提交审核
        final boolean isSubmitAndAudit = this.isSubmitAndAudit();
        // 遍历组件
        for (int i = 0; i < this.getMaxComponentSize(); i++) {
            final String targetPage = showCompPanelKey + i;
            final String pageId = this.getPageCache().get(targetPage);
            if (pageId != null) {
                final BillView compView = (BillView)this.getView().getView(pageId);
                if (null != compView) {
                    final String entityKey = compView.getEntityId();
                    boolean isAttach = false;
                    if (attachCompKeyList.contains(entityKey)) {
                        isAttach = true;
                    }
                    opKey = realOpKey;
                    String opName = operateMap.get(opKey);
                    // 组件数据已改变时需先保存再提交
                    if ("submit".equals(opKey) && this.isDataChangedNeedSave(opKey, compView)) {
                        if (compView.getModel().getDataChanged()) {
                            final String name = this.getShowCompTitle(entityKey);
                            view.showMessage(String.format(ResManager.loadKDString("%1$s内容已改变，请先保存，再提交。",
                                "PdsCompTplServiceImpl_3", "scm-pds-common"), name), MessageTypes.Default, null);
                            this.activeTab(targetPage);
                            return false;
                        }
                    }
                    // 控制操作业务逻辑
                    boolean onlyValidData = false;
                    // Components not run with the real operation (by default the attachment-entry
                    // ones) either run in validate-only mode (attachment components on submit),
                    // run "donothing" when isDonothingOperation is true (the default), or are
                    // skipped when it is false.
                    if (!this.isDoCompOperation(opKey, entityKey, isAttach)) {
                        onlyValidData = this.onlyValidDataByDoOp(opKey, entityKey, isAttach);
                        if (!onlyValidData) {
                            // 是否指令不操作
                            if (!this.isDonothingOperation(opKey, entityKey, isAttach)) {// 执行无操作
                                continue;
                            } else {
                                // 默认变成无操作
                                opKey = "donothing";
                            }
                        }
                    } else {
                        // Before a real operation other than audit, the component is put into edit
                        // state and given parentid, entitykey and pentitykey; if setting these
                        // fails, the operation stops with false.
                        switch (realOpKey) {
                            case "audit":
                                // 审核不设置组件默认值
                                break;
                            default: {
                                // 修改视图状态
                                opKey = realOpKey;
                                compView.setBillStatus(BillOperationStatus.EDIT);// 防止操作报错
                                // 业务逻辑
                                final boolean isSuccess = this.setCompDefaultVal(compView, entityKey);
                                if (!isSuccess) {
                                    return false;
                                }
                                break;
                            }
                        }
                    }
                    // 检查指令是否存在，存在则执行否则视作不操作
                    final Map<String, String> compOperateMap = PdsMetadataUtil.getOpreateMap(entityKey);
                    // A key the component form does not define is replaced with "donothing", so
                    // components without e.g. unsubmit still pass through this loop.
                    if (null == compOperateMap.get(opKey)) {
                        opKey = "donothing";
                    }
                    // The options pass the real bill operation and the validate-only flag to the
                    // component's operation, together with the isStrict, ishasright and WF values
                    // set here; setOperationOption lets subclasses add more.
                    final OperateOption option = OperateOption.create();
                    option.setVariableValue("currDoOperationKey", realOpKey);
                    option.setVariableValue("component_onlyvaliddata", String.valueOf(onlyValidData));
                    option.setVariableValue("isStrict", String.valueOf(false));
                    option.setVariableValue("ishasright", String.valueOf(true));
                    option.setVariableValue("WF", String.valueOf(false));
                    this.setOperationOption(option, entityKey, opKey);
                    final OperationResult compOpResult = compView.invokeOperation(opKey, option);
                    // The message is built from all error and validation entries, one per line,
                    // using the result's plain message only when there are none.
                    if (!compOpResult.isSuccess()) {
                        final StringBuilder errorMsg = new StringBuilder();
                        // 错误信息回写
                        compOpResult.getAllErrorOrValidateInfo()
                            .forEach(error -> errorMsg.append(error.getMessage()).append('\n'));
                        final String message = compOpResult.getMessage();
                        if ((null != message) && (errorMsg.length() == 0)) {
                            errorMsg.append(message).append('\n');
                        }
                        // In validate-only mode, a failure whose entire message is
                        // "pdsCompTplServiceImpl_operationNeedCancel" plus a newline is ignored;
                        // any other failure stops the loop, shows the error and activates that
                        // tab.
                        if (!onlyValidData || !"pdsCompTplServiceImpl_operationNeedCancel\n".equals(errorMsg.toString())) {
                            existsFailOperation = true;
                            final String name = this.getShowCompTitle(entityKey);
                            view.showMessage(String.format(
                                ResManager.loadKDString("%1$s内容%2$s失败。", "PdsCompTplServiceImpl_5", "scm-pds-common"),
                                name, opName), errorMsg.toString(), MessageTypes.Default);
                            this.activeTab(targetPage);
                            compView.hideLoading();
                            break;
                        }
                    } else {
                        // 组件操作成功需要重新加载，提交即审核时审核操作不重新加载
                        boolean isReloadComp = true;
                        if (isSubmitAndAudit) {
                            if ("audit".equals(realOpKey)) {
                                isReloadComp = false;
                            }
                        }
                        if (isReloadComp) {
                            reloadCompMap.put(entityKey, targetPage);
                        }
                        final String message = compOpResult.getMessage();
                        if (null != message) {
                            final String name = this.getShowCompTitle(entityKey);
                            messageTipsSb.append(name).append(":\n");
                            messageTipsSb.append(message).append('\n');
                            view.sendFormAction(compView);
                        }
                    }
                }
            }
        }
        // Reloads only when a later component failed, so components that already succeeded are
        // reopened to show their new state; when all succeed, afterDoOperation does the reload
        // instead.
        this.refreshComponetByDoOp(reloadCompMap, realOpKey, existsFailOperation, isPlain);
        if (existsFailOperation) {
            return false;
        } else {
            if (messageTipsSb.length() > 0) {
                view.showMessage(
                    ResManager.loadKDString("消息提示", "PdsCompTplServiceImpl_6",
                        "scm-pds-common"),
                    messageTipsSb.toString(), MessageTypes.Default);
            }
            return true;
        }
    }

    /**
     * 组件操作后，存在失败操作时重新加载组件
     *
     * @param reloadCompMap
     *            需要重新加载的组件map
     * @param opKey
     *            操作指令key
     * @param existsFailOperation
     *            是否存在失败操作
     * @param isPlain
     *            是否平铺加载，否则选项卡
     */
    public void refreshComponetByDoOp(final Map<String, String> reloadCompMap, final String opKey, final boolean existsFailOperation,
        final boolean isPlain) {
        // The map holds compKey to slot, so each entry reopens that component in the same slot.
        if (existsFailOperation) {
            for (final Map.Entry<String, String> reloadCompEntry : reloadCompMap.entrySet()) {
                this.reloadComponent(reloadCompEntry.getValue(), reloadCompEntry.getKey(), isPlain);
            }
        }
    }

    /**
     * 根据操作是否只校验数据
     *
     * @param operateKey
     *            操作指令key
     * @param entityKey
     *            组件单据标识
     * @param isAttach
     *            组件是否是附件分录原件
     * @return
     */
    public boolean onlyValidDataByDoOp(final String operateKey, final String entityKey, final boolean isAttach) {
        // 附件分录组件提交时只校验数据
        if (isAttach) {
            // Only attachment-entry components on submit are validated without running; all other
            // combinations return false.
            switch (operateKey) {
                case "submit":
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Links the component record to this bill: parentid is the bill's primary key, entitykey the
     * component entity and pentitykey the bill entity. The data-changed flag is reset first. Any
     * exception is logged and reported as false.
     */
    private boolean setCompDefaultVal(final IFormView compView, final String entityKey) {
        try {
            final IDataModel compModel = compView.getModel();
            // 初始化数据未改变
            compModel.setDataChanged(false);
            compModel.setValue("parentid", this.getModel().getDataEntity().getPkValue());
            compModel.setValue("entitykey", entityKey);
            // 来源单据，配置
            compModel.setValue("pentitykey", this.view.getEntityId());
            return true;
        } catch (final Exception e) {
            BizLog.log(String.format(ResManager.loadKDString("寻源项目组件错误，原因：%1$s。",
                "PdsCompTplServiceImpl_13", "scm-pds-common"), e.getMessage()));
            return false;
        }
    }

    /**
     * Kept only as an alias; it forwards to doOperation with the same key.
     */
    @Deprecated
    public boolean doSaveOperation(final String opKey) {
        return this.doOperation(opKey);
    }

    /**
     * @param operate
     *            操作事件
     * @param compView
     *            组件view
     */
    public boolean isDataChangedNeedSave(final String operate, final IFormView compView) {
        // Default is false, so submit does not require components to be saved first; subclasses
        // override it to enforce that.
        return false;
    }

    /**
     * Attachment-entry components are not run with the real operation; all others are.
     */
    public boolean isDoCompOperation(final String operateKey, final String entityKey, final boolean isAttach) {
        if (isAttach) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 组件不执行当前操作时，是否改为执行无操作。<br>
     * 可根据操作和组件标识进行差异化处理。
     *
     * @param operateKey
     *            操作Key
     * @param entityKey
     *            单据标识
     * @param isAttach
     *            组件是否是附件分录覆盖的原始组件
     * @return boolean true 执行无操作<br>
     */
    public boolean isDonothingOperation(final String operateKey, final String entityKey, final boolean isAttach) {
        // Returning true makes a skipped component run "donothing"; returning false leaves it out
        // of the operation entirely.
        return true;
    }

    /**
     * 获取附件分录组件标识
     */
    public List<String> getAttachCompKeyList() {
        // 获取当前数据
        final DynamicObject obj = this.getModel().getDataEntity(true);
        // When the template is marked isattachpurlist but the bill has no attachment entries, the
        // mismatch raises a business exception that aborts the operation.
        final List<String> attchCompKeyList = TemplateUtil.getCompKeyListByTplEntry(obj, true);
        if (attchCompKeyList.size() == 0) {
            // 模板配置了附件分录但分录数据缺失
            final DynamicObject template = obj.getDynamicObject("template");
            if ((null != template) && template.getBoolean("isattachpurlist")) {
                throw new KDBizException(String.format(ResManager.loadKDString("当前流程模板：%1$s（%2$s）和模板分录数据不匹配，请联系管理员。",
                    "PdsCompTplServiceImpl_14", "scm-pds-common"), template.getString("name"), template.getString("number")));
            }
        }
        return attchCompKeyList;
    }

    public void activeTab(final String targetPage) {
        final Tab tab = this.getView().getControl("tabap");
        // The tab control is looked up in both layouts; in flat mode the slot keys belong to
        // containers, not tab pages.
        tab.activeTab(targetPage); // 激活targetPage参数指定的组件
    }

    /***
     * 刷新组件
     */
    public void reloadComponent(final String targetPage, final String compKey, final boolean isPlain) {
        // 重新加载组件
        final String compPageId = this.showComponet(targetPage, compKey, isPlain);
        // Opens the component again in its old slot and updates the cache, which drops the entry
        // for the previous pageId.
        this.cacheComponentPageId(compKey, targetPage, compPageId);
    }

    /**
     * Removes the reverse entry of the component's previous pageId before writing the three new
     * mappings, so the old pageId no longer resolves to this compKey. A null pageId leaves the
     * cache unchanged.
     */
    private void cacheComponentPageId(final String compKey, final String targetPage, final String compPageId) {
        final IPageCache cache = this.getPageCache();
        if (compPageId != null) {
            final String srcPageId = cache.get(compKey);
            if (null != srcPageId) {
                cache.remove(srcPageId);
            }
            cache.put(targetPage, compPageId);
            cache.put(compKey, compPageId);
            cache.put(compPageId, compKey);
        }
    }

    /**
     * Turns the remembered compKey into a slot key by matching its current pageId against the tab
     * slots. Only "tabpageap" slots are searched, so flat mode never matches, and a component that
     * is no longer open returns null.
     */
    private String getCurrTabPageByCache() {
        final IPageCache cache = this.getPageCache();
        final String compKey = cache.get(CURRENTTABPAGE);
        if (null != compKey) {
            final String currPageId = cache.get(compKey);
            if (null == currPageId) {
                return null;
            }
            final int maxComponentSize = this.getMaxComponentSize();
            for (int i = 0; i < maxComponentSize; i++) {
                final String currTargetPage = "tabpageap" + i;
                final String pageId = cache.get(currTargetPage);
                if (currPageId.equals(pageId)) {
                    return currTargetPage;
                }
            }
        }
        return null;
    }

    /**
     * 组件最多数量
     */
    public int getMaxComponentSize() {
        // Bounds slot creation, the load limit and every slot scan; subclasses may override it.
        return 20;
    }

    /**
     * 缓存组件未加载完的标记
     * 
     * @param compKey
     */
    public void cacheUnLoadComp(final String compKey, final int count) {
        // The marker lives in the shared "pds" application cache rather than the page cache, keyed
        // by this page's id and the compKey, so background load tasks and later requests see the
        // same value.
        this.getCache().put(this.getCacheKey(compKey), String.valueOf(count));
    }

    /**
     * 获取缓存key compKey业务对象标识
     * 
     * @return
     */
    public String getCacheKey(final String compKey) {
        // Including the bill page id keeps markers of two open bills apart even when they host the
        // same component, e.g. "<pageId>_<compKey>_unloadcompcount".
        final String currPageId = this.getView().getPageId();
        return currPageId + "_" + compKey + "_" + "unloadcompcount";
    }

    /**
     * 当前操作所需的组件是否都已加载完成
     *
     * @param opKey
     *            操作标识
     * @return boolean true 加载完成<br>
     */
    public boolean isLoadedComp(final String opKey) {
        // Checks only operations in getLoadedCompOpkeySet. For each displayed component that has a
        // marker, the form is inspected directly; the first one without data shows a six-second
        // notice and makes the result false.
        boolean isLoadedComp = true;
        final Set<String> opkeySet = this.getLoadedCompOpkeySet();
        if (opkeySet.contains(opKey)) {
            final List<String> compKeyList = this.getShowCompKeyList();
            final Set<String> compKeySet = this.removeUnShowCompKey(compKeyList);
            for (final String compKey : compKeySet) {
                final String unloadComp_count = this.getUnloadCompByCache(compKey);
                if (null != unloadComp_count) {
                    isLoadedComp = this.isCompViewLoaded(compKey);
                    if (!isLoadedComp) {
                        final String compName = this.getShowCompTitle(compKey);
                        this.view.showSuccessNotification(
                            String.format(
                                ResManager.loadKDString("%1$s数据正在加载中，请稍候。", "PdsCompTplServiceImpl_17", "scm-pds-common"), compName),
                            6000);
                        break;
                    }
                }
            }
            return isLoadedComp;
        }
        return true;
    }

    private boolean isCompViewLoaded(final String compKey) {
        final String pageId = this.getPageCache().get(compKey);
        // The form is looked up through the session by the pageId cached for the compKey; a
        // missing form, missing data or any exception while reading counts as not loaded.
        final IFormView compView = SessionManager.getCurrent().getView(pageId);
        try {
            if ((null == compView) || (null == compView.getModel().getDataEntity(true))) {
                // 未加载或加载数据为空
                return false;
            }
        } catch (final Exception e) {
            return false;
        }
        return true;
    }

    private String getUnloadCompByCache(final String compKey) {
        return this.getCache().get(this.getCacheKey(compKey), String.class);
    }

    /**
     * 获取需要校验组件加载的操作集合
     *
     * @return Set<String> 需校验组件加载的操作集合<br>
     */
    private Set<String> getLoadedCompOpkeySet() {
        // Audit is added only when the bill does not submit and audit in one step. querycompconfig
        // is included because it reads the active component's form. Subclass additions are
        // gathered into a separate set and then merged.
        final Set<String> opkeySet = new HashSet<>(8);
        opkeySet.add("save");
        opkeySet.add("submit");
        opkeySet.add("unsubmit");
        // 提交即审核时不校验审核
        if (this.isSubmitAndAudit()) {
            opkeySet.remove("audit");
        } else {
            opkeySet.add("audit");
        }
        opkeySet.add("unaudit");
        opkeySet.add("querycompconfig");
        final Set<String> customerOpkeySet = new HashSet<>(8);
        this.addCustomerIsLoadedOpKey(customerOpkeySet);
        opkeySet.addAll(customerOpkeySet);
        return opkeySet;
    }

    /**
     * 客户操作key集合，如果有自己需要校验的，增加到当前集合，不要影响其他
     * 
     * @param customerOpkeySet
     */
    public void addCustomerIsLoadedOpKey(final Set<String> customerOpkeySet) {
        // do nothing
    }

    /**
     * 保存
     */
    public void saveData() {
        // Only a bill with id 0 is saved here, so it has a key before components are linked; an
        // existing bill is left to the normal save.
        final DynamicObject obj = this.getModel().getDataEntity(true);
        if (0L == obj.getLong("id")) {
            SaveServiceHelper.save(new DynamicObject[] {obj});
        }
    }

    /**
     * 设置父单据的主键
     */
    public void setParentId() {
        final DynamicObject obj = this.getModel().getDataEntity();
        // The bill's own key becomes its parentid; for the "src_project" entity it is also written
        // to projectf7.
        obj.set("parentid", obj.getPkValue());
        if (Objects.equals("src_project", this.getView().getEntityId())) {
            obj.set("projectf7", obj.getPkValue());
        }
    }

    /**
     * 设置操作参数
     *
     * @param option
     *            操作服务传递变量
     * @param comKey
     *            操作组件标识
     * @param opKey
     *            操作标识
     */
    public void setOperationOption(final OperateOption option, final String comKey, final String opKey) {
        // 实现子类覆盖
    }

    /**
     * 获取缓存<br>
     *
     * @return IAppCache 缓存接口 key<br>
     */
    public IAppCache getCache() {
        return AppCache.get("pds");
    }

    /**
     * 参数设置 是否提交即审核
     * 
     * @return
     */
    public boolean isSubmitAndAudit() {
        // The parameter counts as on only when it is a Boolean true; a missing or non-Boolean
        // value means off.
        final Object submitAndAudit = SystemParamServiceHelper.getBillParameter(this.getView().getEntityId(), SUBMITANDAUDIT);
        return (submitAndAudit instanceof Boolean) && (Boolean)submitAndAudit;
    }

    /**
     * 设置模板预览
     * 
     * @return
     */
    public boolean setPreViewTemplate() {
        // Preview opens with the "preview_templateid" custom parameter: the bill is shown as
        // audited, the template is set and the data-changed flag reset, so closing asks no
        // questions. Then the components load and the business buttons are hidden, leaving close
        // and exit.
        final Object templateId = PdsCommonUtils.getCustomParamValue(this.view, "preview_templateid");
        if (null == templateId) {
            return false;
        }
        this.model.setValue("billstatus", BillStatusEnum.AUDIT.getVal());
        this.model.setValue("template", templateId);
        this.model.setDataChanged(false);// 重置数据改变标记
        final DynamicObject templateObj = (DynamicObject)this.model.getValue("template");
        this.clearComponents();
        this.loadComponents(templateObj);
        // The map is read from the button groups under "businessop"; each key is a button control
        // key to hide.
        final Map<String, String> buttonMap = PdsMetadataUtil.getButtonMap(this.view.getEntityId()).get("businessop");
        if (buttonMap.size() > 0) {
            // 隐藏单据的业务按钮
            final String[] buttonKeyArr = new String[buttonMap.size()];
            int index = 0;
            for (final String key : buttonMap.keySet()) {
                buttonKeyArr[index] = key;
                index++;
            }
            this.view.setVisible(Boolean.FALSE, buttonKeyArr);
        }
        // 显示关闭和退出按钮
        view.setVisible(Boolean.TRUE, new String[] {"bar_close", "bar_exit"});
        return true;
    }

    /**
     * 关闭前提示单据及组件未保存的更改
     * 
     * @param context
     *            事件上下文
     */
    @Override
    public void beforeClose(final PdsCompTplContext context) {
        // Only saved bills are checked, since other statuses cannot hold unsaved edits. The bill's
        // own change description comes first, followed by one "title->changes" line per component
        // that passes isValidDataChanged.
        this.initParam(context);
        final String billStatus = this.getModel().getDataEntity().getString("billstatus");
        if (!BillStatusEnum.SAVE.getVal().equals(billStatus)) {
            return;
        }
        final boolean isPlain = this.isPlain();
        final StringBuilder msgSb = new StringBuilder();
        final boolean dataChanged = this.getModel().getDataChanged();
        if (dataChanged) {
            final String changeDesc = this.getModel().getChangeDesc();
            if (!StringUtils.isEmpty(changeDesc)) {
                msgSb.append(changeDesc);
            }
        }
        final String showCompPanelKey = this.getShowCompPanelKey(isPlain);
        // 遍历组件
        for (int i = 0; i < this.getMaxComponentSize(); i++) {
            final String targetPage = showCompPanelKey + i;
            final String pageId = this.getPageCache().get(targetPage);
            if (pageId != null) {
                final BillView compView = (BillView)this.getView().getView(pageId);
                if (null != compView) {
                    final String entityKey = compView.getEntityId();
                    if (!this.isValidDataChanged(entityKey)) {
                        continue;
                    }
                    final String changeDesc = this.getChangeDesc(compView);
                    if (!StringUtils.isEmpty(changeDesc)) {
                        if (msgSb.length() > 0) {
                            msgSb.append("\n");
                        }
                        final String name = this.getShowCompTitle(entityKey);
                        msgSb.append(name).append("->").append(changeDesc);
                    }
                }
            }
        }
        if (msgSb.length() > 0) {
            // Any collected change cancels the close and asks for confirmation; the answer comes
            // back under the "pdsCompDataChangeCallBackKey" callback.
            context.getBeforeCloseEvent().setCancel(true);
            // 提示未保存的更改
            this.view.showConfirm(ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\n若不保存，将丢失这些更改。", "PdsCompTplServiceImpl_8",
                "scm-pds-common"), msgSb.toString(), MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                new ConfirmCallBackListener("pdsCompDataChangeCallBackKey"));
        }
    }

    /**
     * 获取组件页面的数据变更描述
     * 
     * @param compView
     *            组件页面
     * @return
     */
    public String getChangeDesc(final BillView compView) {
        // Returns an empty string unless the component has loaded data and that data changed, so
        // unopened forms never block closing.
        String changeDesc = "";
        if (compView.getModel().isDataLoaded() && compView.getModel().getDataChanged()) {
            changeDesc = compView.getModel().getChangeDesc();
        }
        return changeDesc;
    }

    /**
     * 组件数据改变时是否需要提示
     * 
     * @param entityKey
     * @return
     */
    public boolean isValidDataChanged(final String entityKey) {
        // Default includes every component in the close check; subclasses can return false to
        // exclude one.
        return true;
    }

}
