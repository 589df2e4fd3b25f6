/*
 * Snapshots expert records into update-log entries when the operation key is audit, and for any
 * other operation copies the newest logged snapshot back onto each expert row. recordLog builds
 * one src_expertupdatelog object per row, links it through its expert field, copies every other
 * log property from the expert and saves all of them in one batch. recoveryLog loads the logs for
 * all row ids, keeps the newest one per expert and copies its values back onto the matching
 * in-memory rows, without saving them itself.
 */
package kd.scm.pds.common.expertitem.process;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;

public class PdsExpertUpdateLog implements IExtPluginHandler{
    
    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        // Only the exact key audit records a snapshot; every other key takes the restore path.
        if(context.getOperationKey().equals("audit")) {
            recordLog(context);
        } else {
            recoveryLog(context);
        }
    }

    public void recordLog(ExtPluginContext context) {
        List<DynamicObject> logObjs = new ArrayList<>(context.getRows().length);
        List<String> properties = null;
        // 不需要赋值的字段
        Set<String> excludedFields = new HashSet<String>();
        // expert is set by hand to the expert's primary key, so it is kept out of the copy and is
        // not overwritten.
        excludedFields.add("expert");
        DynamicObjectType logType = null;
        for(DynamicObject expertObj : context.getRows()) {
            // The first row creates its log through the service helper to learn the type and
            // property list; later rows reuse that type directly, so the lookup happens once per
            // call.
            if(null == logType) {
                DynamicObject sample = BusinessDataServiceHelper.newDynamicObject("src_expertupdatelog");
                logType = sample.getDynamicObjectType();
                properties = DynamicObjectUtil.getDynamicAllProperties(sample);
                sample.set("expert", expertObj.getPkValue());
                PdsCommonUtils.copyDynamicObjectValue(expertObj, sample, properties, excludedFields, -1);
                logObjs.add(sample);
            } else {
                DynamicObject logObj = new DynamicObject(logType);
                logObj.set("expert", expertObj.getPkValue());
                PdsCommonUtils.copyDynamicObjectValue(expertObj, logObj, properties, excludedFields, -1);
                logObjs.add(logObj);
            }
        }
        // With no rows there is nothing to save.
        if(logObjs.isEmpty()) {
            return;
        }
        PdsCommonUtils.saveDynamicObjects(logObjs);
    }
    
    public void recoveryLog(ExtPluginContext context) {
        Set<Long> expertIds = Arrays.asList(context.getRows()).stream().
                map(e -> e.getLong("id")).collect(Collectors.toSet());
        QFilter qfilters = new QFilter("expert", "in", expertIds);
        String selectFields = DynamicObjectUtil.getSelectfields("src_expertupdatelog", false);
        // Sorting by expert and then by evaluatedate descending puts each expert's newest log
        // first within its group.
        DynamicObject[] logRows = BusinessDataServiceHelper.load("src_expertupdatelog", selectFields, 
                qfilters.toArray(), "expert,evaluatedate desc");
        if(null == logRows || logRows.length == 0) {
            return;
        }
        // groupingBy keeps the list order, so value.get(0) is the newest log for that expert id;
        // the map holds one entry per expert that has at least one log.
        Map<Long , DynamicObject> logMap = Arrays.asList(logRows).stream().
                collect(Collectors.groupingBy(e -> e.getLong("expert.id"),
                Collectors.collectingAndThen(Collectors.toList(), value -> {
                    return value.get(0);
                })));
        // All logs share one type, so the first row's property list serves every copy.
        List<String> properties = DynamicObjectUtil.getDynamicAllProperties(logRows[0]);
        Set<String> excludedFields = new HashSet<String>();
        excludedFields.add("expert");
        for(DynamicObject expertObj : context.getRows()) {
            DynamicObject logObj = logMap.get(expertObj.getLong("id"));
            // Experts without any log keep their current values.
            if(null == logObj) {
                continue;
            }
            PdsCommonUtils.copyDynamicObjectValue(
                    logObj, expertObj, properties, excludedFields, -1);
        }
    }
}
