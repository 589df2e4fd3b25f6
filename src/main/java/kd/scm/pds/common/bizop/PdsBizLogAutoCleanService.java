/*
 * Scheduled task that deletes business log records older than a configured number of days. execute
 * reads the retention days, target entity and date field from the extension parameters registered
 * for this plugin and order. It then builds a cutoff filter, collects the matching ids, deletes
 * them in batches and writes one summary log entry. A zero day count or a blank entity or date
 * field leaves everything untouched.
 */
package kd.scm.pds.common.bizop;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.pds.common.task.IPdsAutoTaskExecutor;
import kd.scm.pds.common.task.PdsAutoTaskContext;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.SrcDateUtils;

/**
 * 自动清理业务日志
 */
public class PdsBizLogAutoCleanService implements IPdsAutoTaskExecutor {

    private static final long serialVersionUID = 1L;

    /**
     * 分批处理数量
     */
    private static final int BATCH_SIZE = 1000;

    @Override
    public synchronized void execute(PdsAutoTaskContext taskContext) {
        // Parameters are keyed by class name plus task order, e.g. order 2 gives the class name
        // followed by |2, so each scheduled order can carry its own settings.
        String pluginName = this.getClass().getName() + '|' + taskContext.getOrder();
        // the number field of logs remain days
        int remainDays = PdsCommonUtils.object2Integer(ExtParameterUtils.getExtParameterValueByPluginname("pds_extplugin",
                pluginName, "bizlogRemainDays", ""));
        String entityName = PdsCommonUtils.object2String(ExtParameterUtils.getExtParameterValueByPluginname("pds_extplugin",
                pluginName, "bizlogEntityName", ""), "");
        // business date field
        String dateField = PdsCommonUtils.object2String(ExtParameterUtils.getExtParameterValueByPluginname("pds_extplugin",
                pluginName, "bizlogDateFieldName", ""), "");
        if(remainDays == 0 || StringUtils.isBlank(entityName) || StringUtils.isBlank(dateField)) {
            return;
        }
        QFilter qfilters = buildQFilter(remainDays, dateField);
        if (null == qfilters) {
            return;
        }
        //1.先查出符合条件的数据
        List<Long> billIds = getLogBillIds(entityName, qfilters);
        if (billIds.size() == 0) {
            return;
        }
        //2.根据filter删除
        deleteBizLog(entityName, billIds);

        recordCleanLog(entityName, billIds.size());
    }

    /**
     * 构造查询条件
     *
     * @param remainDays
     * @param dateField
     * @return
     */
    public QFilter buildQFilter(int remainDays, String dateField) {
        // Only records strictly before now minus remainDays match; with remainDays 30, a log dated
        // 31 days ago is removed and one dated 29 days ago is kept.
        Date logDate = SrcDateUtils.getDateByOffsetDay(TimeServiceHelper.now(), -remainDays);
        QFilter qfilters = new QFilter(dateField, "<", logDate);
        return qfilters;
    }

    /**
     * 获取即将清理的业务日志Id集合
     *
     * @param entityName
     * @param qfilters
     * @return
     */
    public List<Long> getLogBillIds(String entityName, QFilter qfilters) {
        // All matching ids are loaded in one query before any deletion starts.
        DynamicObjectCollection rows = QueryServiceHelper.query(entityName, "id", qfilters.toArray());
        return rows.stream().map((e) -> {return e.getLong("id");}).collect(Collectors.toList());
    }

    /**
     * 分批删除业务日志记录
     *
     * @param entityName
     * @param billIds
     */
    public void deleteBizLog(String entityName, List<Long> billIds) {
        // 分批处理
        List<Long> batchIds = new ArrayList<>(BATCH_SIZE);
        QFilter delFilters = new QFilter("id", "in", batchIds);
        // Each full batch of 1000 ids is deleted and then followed by a 100 ms pause; e.g. 2500
        // ids give deletes at 1000 and 2000 plus a final one for the remaining 500, with two
        // pauses.
        for (Long id : billIds) {
            batchIds.add(id);
            if (batchIds.size() >= BATCH_SIZE) {
                // 达到bsize批量，进行删除
                doDelete(entityName, delFilters, batchIds);
                sleepBetweenBatches();
            }
        }
        if (!batchIds.isEmpty()) {
            // 处理剩余的数据
            doDelete(entityName, delFilters, batchIds);
        }
    }

    /**
     * 执行删除操作
     *
     * @param entityName
     * @param delFilters
     * @param batchIds
     */
    public void doDelete(String entityName, QFilter delFilters, List<Long> batchIds){
        // 一次批量删除
        DeleteServiceHelper.delete(entityName, delFilters.toArray(), BATCH_SIZE);
        // 重新开始构建下一批次
        batchIds.clear();
    }

    /**
     * 批次间暂停
     */
    public void sleepBetweenBatches() {
        try {
            // 暂时批次间等待100毫秒
            Thread.sleep(100);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of swallowing it; the deletion loop itself keeps
            // going.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 记录任务执行日志
     *
     * @param entityName
     */
    public void recordCleanLog(String entityName, int count) {
        String title = ResManager.loadKDString("自动清理业务操作日志。", "PdsBizLogAutoCleanService_0", "scm-pds-common");
        // The count reported is the number of ids found by the query, not a figure returned by the
        // delete call.
        String message = String.format(ResManager.loadKDString("清理时间：%1$s，删除记录数：%2$s笔。", "PdsBizLogAutoCleanService_4", "scm-pds-common"), SrcDateUtils.getCurrentDateTime(), count);

        // Project and bill ids of 0 skip the project creator lookup inside recordBizOpLog.
        PdsBizOperateLogUtils.recordBizOpLog(0L, 0L, entityName, "AutoCleanBizLog", title, message);
    }

}
