/*
 * List plugin that cancels a toolbar click when the selected bills, or their projects, are closed
 * or terminated. beforeItemClick skips buttons in the exception set and calls validate. validate
 * loads all selected rows in one batch, maps them by primary key and walks the selection in order.
 * The first row with a non-blank status other than NOTSTARTED, PROCESSING or PROCESSED decides the
 * outcome: a query button or another status lets the click through, while CLOSED or TERMINATED
 * shows a tip and cancels.
 */
package kd.scm.pds.common.endhandler;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.enums.ProcessStatusEnums;
import kd.scm.pds.common.util.PdsMetadataUtil;
import kd.scm.pds.common.util.PdsParameterUtils;

/**
 * 
 * 〈项目关闭/终止时控制编辑-列表插件〉
 *
 */
public class PdsEndStatusButtonDisableList extends AbstractListPlugin {

    private static Log log = LogFactory.getLog(PdsEndStatusButtonDisableList.class);

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        Set<String> exceptSet = PdsParameterUtils.getExceptButtonSet();
        String opKey = evt.getItemKey();
        if (exceptSet.contains(opKey)) {
            return;
        }
        validate(evt, opKey);
    }

    public void validate(BeforeItemClickEvent evt, String opKey) {
        IListView listview = (IListView)this.getView();
        // The list's bill form id names the entity the selected ids are loaded from.
        String entityName = listview.getBillFormId();
        if (null == entityName) {
            return;
        }
        // The selection comes from the billlistap list control. An empty selection means nothing
        // to check.
        BillList lists = (BillList)this.getView().getControl("billlistap");
        Object[] ids = lists.getSelectedRows().getPrimaryKeyValues();
        if (null == ids || ids.length == 0) {
            return;
        }
        DynamicObject[] billObjs = null;
        try {
            // If the batch load throws, billObjs stays null, the map below stays empty, every row
            // is skipped and the click is allowed.
            billObjs = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(entityName));
        } catch (Exception e) {
            // 加载失败只记录日志，不影响后续执行
            log.warn("batch load failed, entity=" + entityName, e);
        }
        // id与单据对象的映射
        Map<Object, DynamicObject> billObjMap = new HashMap<>(null == billObjs ? 0 : billObjs.length);
        // Null entries in the loaded array are dropped, so the map holds only bills that actually
        // loaded.
        if (null != billObjs) {
            for (DynamicObject obj : billObjs) {
                if (null == obj) {
                    continue;
                }
                billObjMap.put(obj.getPkValue(), obj);
            }
        }
        // Rows are visited in selection order, and ids with no loaded bill are passed over.
        for (int i = 0; i < ids.length; i++) {
            DynamicObject billObj = billObjMap.get(ids[i]);
            if (null == billObj) {
                continue;
            }
            String bizStatus = null;
            String billno = "";
            // A failed read is logged and leaves bizStatus null, so the project fallback below is
            // tried.
            try {
                bizStatus = billObj.getString("bizstatus");
                billno = billObj.getString("billno");
            } catch (Exception ex) {
                log.warn("getString bizStatus failed", ex);
            }
            if (null == bizStatus) {
                try {
                    bizStatus = billObj.getString("project.bizstatus");
                    billno = billObj.getString("project.billno");
                } catch (Exception ex) {
                    log.warn("getString project bizStatus failed", ex);
                }
            }
            // Rows with a blank or in-progress status do not decide anything, and the next row is
            // examined.
            if (null == bizStatus || "".equals(bizStatus.trim())) {
                continue;
            }
            if (ProcessStatusEnums.NOTSTARTED.getValue().equals(bizStatus)
                || ProcessStatusEnums.PROCESSING.getValue().equals(bizStatus)
                || ProcessStatusEnums.PROCESSED.getValue().equals(bizStatus)) {
                continue;
            }
            // The button map is fetched at most once, because every path below leaves the method.
            Map<String, Map<String, String>> resultMap = PdsMetadataUtil.getButtonMap(entityName);
            Map<String, String> queryMap = resultMap.get("businessquery");
            // A query button is allowed for the whole selection once any row reaches this point.
            if (queryMap.containsKey(opKey)) {
                return;
            }
            if (ProcessStatusEnums.CLOSED.getValue().equals(bizStatus)) {
                this.getView()
                    .showTipNotification(
                        String.format(ResManager.loadKDString("%1$s 已终止，不允许进行此操作。",
                            "PdsEndStatusButtonDisableList_2", "scm-pds-common", new Object[] {}), billno));
                evt.setCancel(true);
                return;
            } else if (ProcessStatusEnums.TERMINATED.getValue().equals(bizStatus)) {
                this.getView()
                    .showTipNotification(
                        String.format(ResManager.loadKDString("%1$s 已废标，不允许进行此操作。",
                            "PdsEndStatusButtonDisableList_3", "scm-pds-common", new Object[] {}), billno));
                evt.setCancel(true);
                return;
            }
            // A status other than CLOSED or TERMINATED allows the click without looking at later
            // rows. Example: selection [PROCESSING, CLOSED] is cancelled at the second row, but
            // [unknown status, CLOSED] returns here and is allowed.
            return;
        }
    }

}
