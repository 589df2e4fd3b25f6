// Stand-in for the maker's pbd module: service lookup; the monitor service scores stored pbd_business_info rows against a pbd_monitorscheme.
package kd.scm.pbd.servicehelper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pbd.service.PbdMonitorMService;

public class ServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new HashMap<>();

    static {
        SERVICES.put(PbdMonitorMService.class, new MonitorService());
    }

    public static Object getService(Class<?> type) {
        Object service = SERVICES.get(type);
        if (service == null) {
            throw new IllegalArgumentException("No service registered for " + type.getName());
        }
        return service;
    }

    /**
     * A scheme (pbd_monitorscheme: number, passscore, passresult, failresult; entryentity: checkitem,
     * checkitemweight, checkfield, threshold) checks numeric fields of the target row: an item passes when
     * the field's count is at most its threshold and then scores its weight. The total decides the result.
     */
    private static class MonitorService implements PbdMonitorMService {

        @Override
        public Map<String, Object> executeMonitorByQuery(Map<String, Object> query) {
            Map<String, Object> result = new HashMap<>(2);
            DynamicObject schemeRow = QueryServiceHelper.queryOne("pbd_monitorscheme", "id",
                    new QFilter("number", "=", query.get("schemeNumber")).toArray());
            if (schemeRow == null) {
                result.put("error", "Monitoring scheme not found: " + query.get("schemeNumber"));
                return result;
            }
            String target = (String) query.get("targetFormId");
            DynamicObject info = QueryServiceHelper.queryOne(target, DynamicObjectUtil.getSelectfields(target, false),
                    new QFilter((String) query.get("queryField"), "=", query.get("queryValue")).toArray());
            if (info == null) {
                result.put("error", "No " + target + " data for " + query.get("queryValue"));
                return result;
            }
            DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeRow.get("id"), "pbd_monitorscheme");
            DynamicObject monitor = evaluate(scheme, info, Boolean.TRUE.equals(query.get("withDetail")));
            SaveServiceHelper.save(new DynamicObject[] {monitor});
            result.put("resultId", monitor.getPkValue());
            return result;
        }

        private static DynamicObject evaluate(DynamicObject scheme, DynamicObject info, boolean withDetail) {
            DynamicObject passResult = scheme.getDynamicObject("passresult");
            DynamicObject failResult = scheme.getDynamicObject("failresult");
            DynamicObject monitor = BusinessDataServiceHelper.newDynamicObject("pbd_monitor_result");
            DynamicObjectCollection items = monitor.getDynamicObjectCollection("entryentity");
            BigDecimal score = BigDecimal.ZERO;
            for (DynamicObject check : scheme.getDynamicObjectCollection("entryentity")) {
                String field = check.getString("checkfield");
                int count = info.getInt(field);
                int threshold = check.getInt("threshold");
                boolean passed = count <= threshold;
                BigDecimal weight = check.getBigDecimal("checkitemweight");
                BigDecimal itemScore = passed ? weight : BigDecimal.ZERO;
                score = score.add(itemScore);
                if (!withDetail) {
                    continue;
                }
                DynamicObject item = items.addNew();
                item.set("checkitem", check.getDynamicObject("checkitem"));
                item.set("checkitemweight", weight);
                item.set("checkresult", passed ? passResult : failResult);
                item.set("itemscore", itemScore);
                item.set("abnormalcount", count);
                item.set("confirmresult", passed ? passResult : failResult);
                item.set("confirmscore", itemScore);
                item.set("reason", passed ? "" : field + ": " + count + " > " + threshold);
            }
            boolean passed = score.compareTo(scheme.getBigDecimal("passscore")) >= 0;
            monitor.set("billno", scheme.getString("number") + "-" + info.getString("suppliername"));
            monitor.set("createtime", TimeServiceHelper.now());
            monitor.set("scheme", scheme);
            monitor.set("suppliername", info.getString("suppliername"));
            monitor.set("result", passed ? passResult : failResult);
            monitor.set("score", score);
            return monitor;
        }
    }
}
