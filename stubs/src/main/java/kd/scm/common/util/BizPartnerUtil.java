// Stand-in for the maker's scm common module: business partner links read from the stored bos_bizpartneruser and bd_supplier rows.
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizPartnerUtil {

    /** bd_supplier ids whose business partner is the current user's. */
    public static List<Long> getSupplierByUserOfBizPartner() {
        List<Long> partnerIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_bizpartneruser", "bizpartner",
                new QFilter("user", "=", RequestContext.get().getCurrUserId()).toArray())) {
            partnerIds.add(row.getLong("bizpartner"));
        }
        List<Long> supplierIds = new ArrayList<>();
        if (partnerIds.isEmpty()) {
            return supplierIds;
        }
        for (DynamicObject row : QueryServiceHelper.query("bd_supplier", "id",
                new QFilter("bizpartner", "in", partnerIds).toArray())) {
            supplierIds.add(row.getLong("id"));
        }
        return supplierIds;
    }

    /** The supplier's business partner id, 0 when it has none. */
    public static long getBizPartnerBySupplier(long supplierId) {
        DynamicObject row = QueryServiceHelper.queryOne("bd_supplier", "bizpartner",
                new QFilter("id", "=", supplierId).toArray());
        return row == null ? 0L : row.getLong("bizpartner");
    }

    /** Enabled administrator users of the given business partners. */
    public static List<Long> getEnableAdminSupUserIdsByBizPartner(Set<Long> bizPartnerIds) {
        List<Long> userIds = new ArrayList<>();
        if (bizPartnerIds == null || bizPartnerIds.isEmpty()) {
            return userIds;
        }
        QFilter filter = new QFilter("bizpartner", "in", bizPartnerIds);
        filter.and("isadmin", "=", true);
        filter.and("enable", "=", "1");
        for (DynamicObject row : QueryServiceHelper.query("bos_bizpartneruser", "user", filter.toArray())) {
            userIds.add(row.getLong("user"));
        }
        return userIds;
    }
}
