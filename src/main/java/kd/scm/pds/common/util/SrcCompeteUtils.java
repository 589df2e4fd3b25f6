/*
 * Static helpers for electronic bidding and auction projects that share no state. One checks a
 * project id against the src_compete entity and reports the outcome as a map with succed, message,
 * billid and bidstatus. The other picks the current valid quoted amount from the entry rows of a
 * bid bill.
 */
package kd.scm.pds.common.util;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.enums.SourceTypeEnums;

public class SrcCompeteUtils {
    public static Map<String, Object> getValidProjectId(long projectId) {
        Map<String, Object> resultMap = new HashMap<>(16);
        // An id of 0 fails at once without a query, and this result carries only succed and
        // message, with no billid or bidstatus keys.
        if (0 == projectId) {
            resultMap.put("succed", Boolean.FALSE);
            resultMap.put("message", ResManager.loadKDString("请选择一个寻源项目。", "SrcCompeteUtils_2", "scm-pds-common", new Object[0]));
            return resultMap;
        }
        // The or is applied to the source-type filter before it is anded in, so the match is id
        // equals projectId and (source type is bidding or auction, or isviepublish is 1).
        QFilter qFilter = new QFilter("id", "=", projectId);
        qFilter.and(new QFilter("sourcetype.number", "in", SourceTypeEnums
                .getValues(SourceTypeEnums.VIE.getValue(), SourceTypeEnums.ELECTRONIC_AUCTION.getValue())).or("isviepublish",
                "=", "1"));
        DynamicObject billObj = QueryServiceHelper.queryOne("src_compete", "id,bidstatus", new QFilter[]{qFilter});
        if (billObj != null) {
            resultMap.put("succed", Boolean.TRUE);
            resultMap.put("message", "");
            resultMap.put("billid", projectId);
            resultMap.put("bidstatus", billObj.getString("bidstatus"));
        } else {
            resultMap.put("succed", Boolean.FALSE);
            resultMap.put("message", ResManager.loadKDString("该寻源项目不是有效的电子竞价/电子拍卖项目。请检查该寻源流程对应的寻源方式是否为电子竞价或电子拍卖。", "SrcCompeteUtils_4", "scm-pds-common", new Object[0]));
            resultMap.put("billid", 0L);
            resultMap.put("bidstatus", null);
        }
        return resultMap;
    }

    public static BigDecimal getCurrentValidAmt(DynamicObject vieBillObj) {
        DynamicObjectCollection rows = vieBillObj.getDynamicObjectCollection("entryentity");
        // A null or empty row collection yields zero.
        if (null == rows || rows.size() == 0) {
            return BigDecimal.ZERO;
        } else {
            List<DynamicObject> sList = null;
            // With isnewprice set, the quote with the latest quotedate wins. Otherwise rows are
            // sorted ascending by locquoteamt, and vietype A takes the lowest while any other
            // vietype takes the highest. Comparator.comparing throws on a null key, so every row
            // needs the field it is sorted by.
            if (vieBillObj.getBoolean("isnewprice")) {
                sList = rows.stream().sorted(Comparator.comparing((row) -> {
                    return row.getDate("quotedate");
                })).collect(Collectors.toList());
                return sList.get(sList.size() - 1).getBigDecimal("locquoteamt");
            } else {
                sList = rows.stream().sorted(Comparator.comparing((row) -> {
                    return row.getBigDecimal("locquoteamt");
                })).collect(Collectors.toList());
                return vieBillObj.getString("vietype").equals("A") ? sList.get(0).getBigDecimal("locquoteamt") : sList.get(sList.size() - 1).getBigDecimal("locquoteamt");
            }
        }
    }
}
