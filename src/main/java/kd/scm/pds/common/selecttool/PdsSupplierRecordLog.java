/*
 * Saves a pds_supselectlog record copied from the current supplier filter form, but only after at
 * least one filtering turn. The header is copied property by property, numbered by the code rule,
 * and set as audited by the current user. Each entryentity row of the form is then copied into a
 * new log row with a running sequence starting at 1, and header and rows are saved together.
 */
package kd.scm.pds.common.selecttool;

import java.util.Collections;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 描述：供应商筛选日志记录实现类<br>
 */
public class PdsSupplierRecordLog implements IExtPluginHandler {
    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        DynamicObject dynObj = context.getView().getModel().getDataEntity(true);
        // 没有筛选过就不记录
        if (dynObj.getInt("turns") == 0) {
            return;
        }
        // 记录筛选日志
        DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject("pds_supselectlog");
        // Properties are taken from the new log object, so only fields the log type has are copied
        // from the form.
        List<String> properties = DynamicObjectUtil.getDynamicAllProperties(logObj);
        // copy属性值
        PdsCommonUtils.copyDynamicObjectValue(dynObj, logObj, properties, Collections.emptySet(), -1);
        // The number is generated after the copy, so the code rule receives the log object with
        // copied values.
        String billNo = CodeRuleServiceHelper.getNumber("pds_supselectlog", logObj, null);
        logObj.set("billno", billNo);
        // 创建人＝当前登录人，审核人＝创建人，状态＝审核完成
        long currUserId = RequestContext.get().getCurrUserId();
        logObj.set("creator", currUserId);
        logObj.set("billstatus", BillStatusEnum.AUDIT.getVal());
        logObj.set("auditor", currUserId);
        logObj.set("auditdate", TimeServiceHelper.now());
        // 分录
        DynamicObjectCollection rows = dynObj.getDynamicObjectCollection("entryentity");
        List<String> rowProperties = null;
        // The sequence starts at 1 and grows by one per copied row; e.g. three form rows get 1, 2
        // and 3. The header copy passes -1 instead.
        int seq = 1;
        DynamicObjectCollection logRows = logObj.getDynamicObjectCollection("entryentity");
        for (DynamicObject row : rows) {
            DynamicObject logRow = logRows.addNew();
            // The property list is read once from the first new log row and reused for every row,
            // since all rows share one entry type.
            if (null == rowProperties) {
                rowProperties = DynamicObjectUtil.getDynamicAllProperties(logRow);
            }
            PdsCommonUtils.copyDynamicObjectValue(row, logRow, rowProperties, Collections.emptySet(), seq++);
        }
        // Header and rows are saved in one call; a header with no rows is still saved.
        PdsCommonUtils.saveDynamicObjects(logObj);
    }
}
