/*
 * Runnable that shows one component form inside a host form, meant to run alongside other such
 * tasks. run delegates to doLoad and counts down the shared latch whatever happens, so a waiting
 * caller is released even on failure; errors are only logged. doLoad makes the target visible,
 * sets its title from the template or registration data, and queries the component record linked
 * to the host bill to set the show parameter's pk. It then shows the form and records its page id
 * in the shared map under the component key.
 */
package kd.scm.pds.common.concurrent;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.container.TabPage;
import kd.bos.logging.BizLog;
import kd.bos.mvc.form.IFormController;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.comptpl.PdsCompDataLoadContext;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.TemplateUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 多线程获取组件数据
 */
public class PdsCompDataLoadTask implements Runnable {
    
    PdsCompDataLoadContext context;
    
    public PdsCompDataLoadTask(PdsCompDataLoadContext context) {
        this.context = context;
    }

    @Override
    public void run() {
        String compKey = context.getCompKey();
        try {
            doLoad();
        } catch (Exception e) {
            BizLog.log("PdsCompDataLoadTask run error, compKey:" + compKey + ", " + e.getMessage());
        } finally {
            // This must stay in finally: a task that skipped countDown would never release the
            // caller waiting on the latch.
            context.getCountDownLatch().countDown();
        }
    }

    private void doLoad() {
        String compKey = context.getCompKey();
        String targetPage = context.getTargetPage();
        IFormView view = context.getView();
        BillShowParameter bs = context.getBs();
        view.setVisible(Boolean.TRUE, new String[] {targetPage});
        setCompTitle(view, targetPage);
        // 获取pkId
        DynamicObject component = getComponentData();
        if (component != null) {
            // When no record is found, the parameter keeps whatever pk it already carried.
            bs.setPkId(component.get("id"));
        }
        view.showForm(bs);
        // The page id is read after showForm, from the same parameter object.
        String pageId = bs.getPageId();
        // For hidden components the target is hidden again and the sub-view's controller loads
        // data explicitly; sendFormAction then pushes the sub-view's pending updates.
        if (context.isHidenComp()) {
            view.setVisible(false, new String[] {targetPage});
            IFormView subView = view.getView(pageId);
            // 触发组件数据加载
            IFormController formController = subView.getService(IFormController.class);
            formController.loadData();
            view.sendFormAction(subView);
        }
        // This is recorded last, so a component whose loading threw earlier gets no entry in the
        // map.
        context.getCompPageIdMap().put(compKey, pageId);
    }

    // 设置组件标题
    private void setCompTitle(IFormView view, String targetPage) {
        String compTitle = getShowCompTitle();
        // Plain containers get the title through control metadata, and tab pages through setText.
        if (context.isPlain()) {
            Container container = (Container)view.getControl(targetPage);
            if (container != null) {
                Map<String, Object> prop = new HashMap<>(1);
                prop.put("text", new LocaleString(compTitle));
                view.updateControlMetadata(targetPage, prop);
            }
        } else {
            TabPage tabpage = (TabPage)view.getControl(targetPage);
            if (tabpage != null) {
                // 设置菜单的名称
                tabpage.setText(new LocaleString(compTitle));
            }
        }
    }
    
    // 获取组件名称
    public String getShowCompTitle() {
        // Lookup order: if the bill has a template and the component is attached from another
        // template config with an id above 0, use the first non-blank name from that config's
        // entries. Otherwise use the first non-blank name on this template's matching entry. If
        // neither yields a name, use the registered component title.
        IFormView view = context.getView();
        IDataModel model = view.getModel();
        String entityKey = view.getEntityId();
        String compKey = context.getCompKey();
        DynamicObject dataObj = model.getDataEntity(true);
        DynamicObject template = dataObj.getDynamicObject("template");
        if (null != template) {
            Map<String, Long> attachMapKeyMap = TemplateUtil.getAttachCompKeyMapByTplEntry(dataObj);
            Long srcTemplateId = attachMapKeyMap.get(compKey);
            // A null, zero or negative id means the component is not taken from another template,
            // so the bill's own template entries are searched.
            if (null != srcTemplateId && srcTemplateId > 0) {
                QFilter filter = new QFilter("id", "=", srcTemplateId);
                // Restricting to entries whose bizobject is this component key ensures each
                // returned compname belongs to this component.
                filter.and("compentry.bizobject", "=", compKey);
                DynamicObjectCollection cols = QueryServiceHelper.query("pds_tplconfig", "id,compentry.compname compname,compentry.bizobject bizobject", filter.toArray());
                String compName;
                for (DynamicObject compEntry : cols) {
                    compName = compEntry.getString("compname");
                    if (StringUtils.isNotBlank(compName)) {
                        return compName;
                    }
                }
            } else {
                DynamicObjectCollection compEntryCols = template.getDynamicObjectCollection("compentry");
                String compName;
                for (DynamicObject compEntry : compEntryCols) {
                    String bizObject = compEntry.getString("bizobject");
                    if (compKey.equals(bizObject)) {
                        compName = compEntry.getString("compname");
                        if (StringUtils.isNotBlank(compName)) {
                            return compName;
                        }
                    }
                }
            }
        }
        // Reached when there is no template or when no non-blank name matched.
        return PdsCommonUtils.getShowCompTitle(entityKey, compKey, PdsCommonUtils.getCompRegData(entityKey, compKey));
    }
    
    public DynamicObject getComponentData() {
        String compKey = context.getCompKey();
        IFormView view = context.getView();
        IDataModel model = view.getModel();
        Object pkValue = model.getDataEntity().getPkValue();
        // A pk of 0 means the host bill has not been saved, so no component record can be linked
        // to it. For example, pk 0L turns into "0" and null is returned.
        if (String.valueOf(pkValue).equals("0")) {
            return null;
        }
        String entityKey = view.getEntityId();
        QFilter filter = getCompQfilter(pkValue, entityKey, compKey);
        // Only the id is fetched, because it becomes the pk of the show parameter.
        return QueryServiceHelper.queryOne(compKey, "id", new QFilter[] {filter});
       
    }

    public QFilter getCompQfilter(Object pkValue, String entityKey, String compKey) {
        QFilter filter;
        // Chooses between the filter that also includes the host entity key and the one that uses
        // only the host pk.
        if (context.isNeedFilterEntityKey()) {
            // 组件关联业务对象查询条件
            filter = TemplateUtil.getComponentQfilter(String.valueOf(pkValue), entityKey, compKey);
        } else {
            // 组件关联业务对象查询条件
            filter = TemplateUtil.getComponentQfilter(String.valueOf(pkValue), compKey);
        }
        // The filter text is logged on every call, to trace which record was matched.
        BizLog.log("###pdscomptplservice getComponetData filter:" + filter.toString());
        return filter;
    }

}
