/*
 * Scheduled task that selects unarchived src_placeonfile records matching the configured extension
 * filter, loads one batch ordered by billdate, and validates each record with the "gather" rules.
 * Records that pass are gathered and then archived through PdsFileFacade. The task parameters
 * "batchnumber" and "recordlog" set the batch size and whether failures and step outcomes go to
 * the business log. Before building a fresh PdsFileContext, gatherAndArchive rereads the archived
 * flag for each record, so a record archived after the batch query is skipped.
 */
package kd.scm.pds.common.archive;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.bizop.PdsBizOperateLogUtils;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.task.IPdsAutoTaskExecutor;
import kd.scm.pds.common.task.PdsAutoTaskContext;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.validator.SrcCommonValidatorHelper;

public class PdsAutoArchiveService implements IPdsAutoTaskExecutor {

    private static final long serialVersionUID = 1L;

    /**
     * Synchronized on the service instance, so two calls on the same instance never process
     * batches at the same time.
     */
    @Override
    public synchronized void execute(PdsAutoTaskContext taskContext) {
        QFilter qfilters = buildQFilter();
        Object batchnumberObj = taskContext.getParamMap().get("batchnumber");
        //每批的数量
        int batchnumber = (int)PdsCommonUtils.object2Long(batchnumberObj);
        // Zero means unset and falls back to 10 records per run; negative values are not replaced
        // here.
        if (batchnumber == 0) {
            batchnumber = 10;
        }
        // 是否记日志
        boolean isRecordLog = isRecordLog(taskContext);

        // Only ids are queried, ordered by billdate and capped at batchnumber rows, so each run
        // handles at most one batch and the remaining records wait for later runs.
        DynamicObjectCollection rows = QueryServiceHelper.query("src_placeonfile", "id", qfilters.toArray(),
            "billdate", batchnumber);
        if (rows == null || rows.size() == 0) {
            BizLog.log(String.format(
                ResManager.loadKDString("%1$s自动归档：没有符合自动归档的项目，查询条件：%2$s。", "PdsAutoArchiveService_4",
                    "scm-pds-common", new Object[0]),
                this.getClass(), qfilters.toString()));
            return;
        }
        // The ids are collected into a set so the full bill objects can be loaded in one call with
        // an id-in filter.
        Set<Long> projectIds = rows.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        QFilter qfilter = new QFilter("id", "in", projectIds);
        DynamicObject[] billObjs = PdsCommonUtils.loadBillObjsByQFilter("src_placeonfile", qfilter);
        // The entity name is read once from the first loaded object and reused for every business
        // log entry, which relies on the load returning at least one object for the ids found
        // above.
        String entityName = billObjs[0].getDataEntityType().getName();
        for (DynamicObject billObj : billObjs) {
            // 执行校验
            List<String> messageList = SrcCommonValidatorHelper.validate(billObj, "src_placeonfile", "gather", null);
            // A null or empty message list means validation passed.
            if (null == messageList || messageList.size() <= 0) {
                // 校验成功后归档
                this.gatherAndArchive(billObj, isRecordLog);
            } else {
                // Validation failures are written only when recordlog is on. Either way the record
                // stays unarchived, so it matches the filter again on the next run.
                if (isRecordLog) {
                    long projectId = billObj.getLong("id");
                    // 记录业务日志
                    PdsBizOperateLogUtils.recordBizOpLog(projectId, projectId, entityName, "AutoArchive",
                        ResManager.loadKDString("自动归档校验失败", "PdsAutoArchiveService_3", "scm-pds-common"),
                        PdsCommonUtils.list2String(messageList));
                    StringBuilder msgBuilder = new StringBuilder();
                    msgBuilder.append("billno:").append(billObj.getString("billno")).append(",exceute validate fail msg:");
                    msgBuilder.append(PdsCommonUtils.list2String(messageList));
                    BizLog.log(msgBuilder.toString());
                }
            }
        }
        // The logged count is the number of loaded objects, including those that failed validation
        // or were skipped.
        BizLog.log(String.format(
            ResManager.loadKDString("%1$s自动归档，已处理单据数：%2$s。", "PdsAutoArchiveService_5", "scm-pds-common",
                new Object[0]),
            this.getClass(), billObjs.length));
    }

    /**
     * 归档
     * 
     * @param billObj
     * @param isRecordLog
     */
    protected void gatherAndArchive(DynamicObject billObj, boolean isRecordLog) {
        // 过滤器，未归档，是执行
        QFilter qfilters = new QFilter("id", "=", SrmCommonUtil.getPkValue(billObj));
        // The database check of the archived flag stops a record that was archived after the batch
        // query from being gathered twice.
        qfilters.and("isarchived", "=", Boolean.FALSE);
        if (!QueryServiceHelper.exists("src_placeonfile", qfilters.toArray())) {
            return;
        }
        // A new context per record keeps messages and the success flag from carrying over between
        // records.
        PdsFileContext context = new PdsFileContext();
        // 设置单据数据，必备
        context.setBillObj(billObj);
        // If the gather stages leave isSucced false, the method returns before archiving, so
        // archiving runs only after a successful gather.
        PdsFileFacade.fileGather(context);
        if (!context.isSucced()) {
            recordLog(isRecordLog, billObj.getString("billno") + '_' + "collect error：" + context.getMessage());
            return;
        } else {
            recordLog(isRecordLog, billObj.getString("billno") + '_' + "collect succed！");
        }
        // The same context carries the gathered data into the archive handlers.
        PdsFileFacade.fileArchive(context);
        if (!context.isSucced()) {
            recordLog(isRecordLog, billObj.getString("billno") + '_' + "archive error：" + context.getMessage());
        } else {
            recordLog(isRecordLog, billObj.getString("billno") + '_' + "archive succed！");
        }
    }

    /**
     * 构建扩展过滤
     * 
     * @return
     */
    protected QFilter buildQFilter() {
        // Starts from the extension filter configured for src_placeonfile and narrows it to
        // unarchived records; subclasses can override this to change which records are selected.
        QFilter qfilters = ExtFilterUtils.getExtQFilters("pds_extfilter", "src_placeonfile", null, null);
        qfilters.and("isarchived", "=", Boolean.FALSE);
        return qfilters;
    }

    /**
     * 从任务上下文中获取是否记日志
     * 
     * @param taskContext
     * @return
     */
    protected boolean isRecordLog(PdsAutoTaskContext taskContext) {
        // A missing recordlog parameter means no logging; any present value is converted by
        // ExtParameterUtils.
        Object recordLog = taskContext.getParamMap().get("recordlog");
        if (recordLog != null) {
            return ExtParameterUtils.convertToBoolen(recordLog);
        }
        return false;
    }

    /**
     * Each message is prefixed with the class through the localized template, and nothing is
     * written when logging is off.
     */
    protected void recordLog(boolean isRecordLog, String message) {
        if (isRecordLog) {
            BizLog.log(String
                .format(ResManager.loadKDString("%1$s自动归档，归档情况：%2$s。", "PdsAutoArchiveService_6", "scm-pds-common"),
                    this.getClass(), message));
        }
    }

}
