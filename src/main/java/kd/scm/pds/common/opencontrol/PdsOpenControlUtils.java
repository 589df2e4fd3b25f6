/*
 * Static helpers for bid-opening control. One maps an opening operation key to its opening type
 * code. The other builds the page parameters (task ids and their project ids) for the encrypt,
 * decrypt and opening tool pages from a task context.
 */
package kd.scm.pds.common.opencontrol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.mytask.SrcMyTaskContext;
import kd.sdk.annotation.SdkPublic;

/**
 * 开标业务控制工具
 */
@SdkPublic
public class PdsOpenControlUtils {

    /**
     * 根据开标操作获取开标类型："aptopen" 资格开标 "1"，"tecopen" 技术开标 "2"，"bizopen" 商务开标 "3"；其他操作无开标类型
     *
     * @param opKey 操作标识
     * @return 开标类型，其他操作返回null
     */
    public static String getOpenTypeByOpkey(String opKey) {
        // Null is handled before the switch, because switching on a null String throws a
        // NullPointerException.
        if (null == opKey) {
            return null;
        }
        switch (opKey) {
            case "aptopen":
                return "1";
            case "tecopen":
                return "2";
            case "bizopen":
                return "3";
            default:
                return null;
        }
    }

    /**
     * 加解密、开标工具页面的参数：待处理任务id（handleids）及其项目id（projectids）
     *
     * @param context 任务上下文（校验后的待处理任务）
     * @return 页面参数
     */
    public static Map<String, Object> getHandleInfoMap(SrcMyTaskContext context) {
        Map<String, Object> paramMap = new HashMap<>(4);
        Set<Long> handleIds = context.getHandleIds();
        // Null or empty handle ids still put both keys in the map, each with an empty list, and no
        // query runs.
        List<Long> handleIdList = new ArrayList<>(null == handleIds ? 0 : handleIds.size());
        // LinkedHashSet drops repeats, so several tasks of one project give that project id once,
        // in query order.
        Set<Long> projectIds = new LinkedHashSet<>(4);
        if (null != handleIds && !handleIds.isEmpty()) {
            handleIdList.addAll(handleIds);
            // Project ids come from the matching src_memberclarify tasks; handle ids with no task
            // row contribute no project id.
            DynamicObjectCollection rows = QueryServiceHelper.query("src_memberclarify", "id,project.id",
                    new QFilter[] { new QFilter("id", "in", handleIds) });
            for (DynamicObject row : rows) {
                projectIds.add(row.getLong("project.id"));
            }
        }
        paramMap.put("handleids", handleIdList);
        paramMap.put("projectids", new ArrayList<>(projectIds));
        return paramMap;
    }
}
