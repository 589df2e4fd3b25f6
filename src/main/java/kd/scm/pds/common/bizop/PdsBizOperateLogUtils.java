/*
 * Static helpers around the business operation log: opening the log entry dialog or a filtered log
 * list, and writing log records. The three recordBizOpLog overloads form a chain. The six-argument
 * form fills a PdsBizLogContext for task logs, and the context form flattens it into a parameter
 * map. The map form builds the pds_bizoperatelog object, saves it and, if asked, triggers its
 * sendmessage operation.
 */
package kd.scm.pds.common.bizop;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.pds.common.util.MultiBasedataUtils;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.pds.common.util.PdsCommonUtils;

import org.apache.commons.lang3.StringUtils;

public class PdsBizOperateLogUtils {

    /**
     * 打开业务操作日志面板
     *
     * @param currView
     * @param callbackClassName
     * @param opType
     * @param description
     * @param billId
     * @param projectId
     * @param entitykey
     * @param opKey
     * @param suppliers
     * @param bizUsers
     */
    public static void openOperateLog(IFormView currView, String callbackClassName, String opType, String description, long billId, long projectId,String entitykey, String opKey, Set<Long> suppliers, Set<Long> bizUsers) {
        // These keys are the parameter names the pds_bizoperate page receives; when it closes, the
        // platform calls back callbackClassName with action id bizoperatelog.
        Map<String, Object> paramMap = new HashMap<>(8);
        paramMap.put("optype", opType);
        paramMap.put("opkey", opKey);
        paramMap.put("description", description);
        paramMap.put("billid", billId);
        paramMap.put("project", projectId);
        paramMap.put("entitykey", entitykey);
        paramMap.put("supplier", suppliers);
        paramMap.put("bizuser", bizUsers);

        OpenFormUtils.openDynamicPage(currView, "pds_bizoperate", ShowType.Modal,
                paramMap, new CloseCallBack(callbackClassName, "bizoperatelog"));
    }

    /**
     * 打开业务操作日志面板(查询)
     *
     * @param currView
     * @param billId
     * @param projectId
     * @param opKey
     * @param suppliers
     * @param bizUsers
     */
    public static void logQurry(IFormView currView, long billId, long projectId, String entitykey, String opKey, Set<Long> suppliers, Set<Long> bizUsers) {
        QFilter qFilter = getQFilter(billId, projectId, entitykey, opKey, suppliers, bizUsers);

        String entityName = "src_bizoperatelog";
        // In a tender context tnd_bizoperatelog is listed, otherwise the src log; either list
        // opens in a new main tab with the filter preset.
        if (PdsCommonUtils.isTnd(currView, false)) {
            entityName = "tnd_bizoperatelog";
        }
        OpenFormUtils.openListPage(currView, entityName, ShowType.MainNewTabPage, null, qFilter, null);
    }

    /**
     * 构造业务日志过滤条件
     *
     * @param billId
     * @param projectId
     * @param opKey
     * @param suppliers
     * @param bizUsers
     * @return
     */
    private static QFilter getQFilter(long billId, long projectId, String entitykey, String opKey, Set<Long> suppliers, Set<Long> bizUsers) {
        // Bill id and operation key always constrain the result, even when billId is 0; the other
        // conditions are added only when present.
        QFilter qFilter = new QFilter("billid", "=", billId);
        qFilter.and("opkey", "=", opKey);
        if (!StringUtils.isBlank(entitykey)) {
            qFilter.and("entitykey", "=", entitykey);
        }
        // A project id of 0 or less means no project restriction.
        if (projectId > 0) {
            qFilter.and("project", "=", projectId);
        }
        // supplier
        if (null != suppliers && suppliers.size() > 0) {
            qFilter.and("supplier.fbasedataid", "in", suppliers);
        }
        // bizuser
        if (null != bizUsers && bizUsers.size() > 0) {
            qFilter.and("bizuser.fbasedataid", "in", bizUsers);
        }
        return qFilter;
    }

    /**
     * 记录操作日志
     *
     * @param paramMap
     */
    public static DynamicObject recordBizOpLog(Map<String, Object> paramMap) {
        DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject("pds_bizoperatelog");
        logObj.set("project", paramMap.get("project"));
        logObj.set("billid", paramMap.get("billid"));
        logObj.set("entitykey", paramMap.get("entitykey"));
        logObj.set("opkey", paramMap.get("opkey"));
        logObj.set("optype", paramMap.get("optype"));
        //set supplier
        if (null != paramMap.get("supplier")) {
            @SuppressWarnings("unchecked")
            Set<Long> supplierIds = (Set<Long>) paramMap.get("supplier");
            MultiBasedataUtils.setMultiBasedataForBillObj(logObj, supplierIds, "supplier");
        }
        //set bizuser
        if (null != paramMap.get("bizuser")) {
            @SuppressWarnings("unchecked")
            Set<Long> bizuserIds = (Set<Long>) paramMap.get("bizuser");
            MultiBasedataUtils.setMultiBasedataForBillObj(logObj, bizuserIds, "bizuser");
        }

        logObj.set("turns", paramMap.get("turns"));
        logObj.set("vieturns", paramMap.get("vieturns"));
        logObj.set("reason", paramMap.get("reason"));
        logObj.set("remark", paramMap.get("remark"));
        //set creator
        if (null != paramMap.get("creator")) {
            logObj.set("creator", paramMap.get("creator"));
        } else {
            logObj.set("creator", RequestContext.get().getCurrUserId());
        }
        //set createtime
        if (null != paramMap.get("createtime")) {
            logObj.set("createtime", paramMap.get("createtime"));
        } else {
            logObj.set("createtime", TimeServiceHelper.now());
        }
        PdsCommonUtils.saveDynamicObjects(logObj);
        // The sendmessage operation runs only after the save, on the persisted object, and only
        // when the flag converts to true.
        if (PdsCommonUtils.object2Boolean(paramMap.get("sendmessage"))) {
            PdsCommonUtils.doOperation(logObj, "sendmessage");
        }
        return logObj;
    }

    /**
     * 记录业务操作日志
     *
     * @param ctx
     */
    public static void recordBizOpLog(PdsBizLogContext ctx) {
        Map<String, Object> paramMap = new HashMap<>(16);
        paramMap.put("project", ctx.getProjectId());
        paramMap.put("billid", ctx.getBillId());
        paramMap.put("entitykey", ctx.getEntitykey());
        paramMap.put("opkey", ctx.getOpkey());
        paramMap.put("optype", ctx.getOptype());
        // 供应商
        paramMap.put("supplier", ctx.getSupplierIds());
        // 业务人员
        paramMap.put("bizuser", ctx.getBizuserIds());

        paramMap.put("turns", ctx.getTruns());
        paramMap.put("vieturns", ctx.getVieturns());
        paramMap.put("reason", ctx.getReason());
        paramMap.put("remark", ctx.getRemark());
        paramMap.put("creator", ctx.getCreatorId());
        paramMap.put("createtime", ctx.getCreateTime());
        paramMap.put("sendmessage", ctx.isSendMsg());

        // Entries from the context's extra map are added last and so overwrite any key set above,
        // e.g. a remark there replaces ctx.getRemark().
        paramMap.putAll(ctx.getParamMap());

        recordBizOpLog(paramMap);
    }

    /**
     * 记录任务执行日志
     *
     * @param projectId
     * @param billId
     * @param entityName
     * @param opKey
     * @param opType
     * @param message
     */
    public static void recordBizOpLog(long projectId, long billId, String entityName, String opKey, String opType, String message) {
        PdsBizLogContext bizLogContext = new PdsBizLogContext();
        // Creator and biz user default to 0; they become the project's creator only when projectId
        // is positive and the project row is found.
        long creatorId = 0L;
        if (projectId > 0) {
            QFilter qfilters = new QFilter("id", "=", projectId);
            DynamicObject projectObj = QueryServiceHelper.queryOne("src_project", "projectcreator.id", qfilters.toArray());
            creatorId = null == projectObj ? 0L : projectObj.getLong("projectcreator.id");
        }
        bizLogContext.setProjectId(projectId);
        bizLogContext.setBillId(billId);
        bizLogContext.setEntitykey(entityName);
        bizLogContext.setOpkey(opKey);
        bizLogContext.setOptype(opType);
        bizLogContext.setSupplierIds(null);
        bizLogContext.setBizuserIds(PdsCommonUtils.buildSet(creatorId));
        bizLogContext.setTruns(null);
        bizLogContext.setVieturns(null);
        // The message goes into the reason field and opType is stored as the operation type; the
        // auto clean task, for example, passes its title there.
        bizLogContext.setReason(message);
        bizLogContext.setRemark(null);
        bizLogContext.setCreatorId(creatorId);
        bizLogContext.setCreateTime(TimeServiceHelper.now());
        // Task logs always request the sendmessage operation.
        bizLogContext.setSendMsg(true);

        PdsBizOperateLogUtils.recordBizOpLog(bizLogContext);
    }

}
