/*
 * Collects the project, package and supplier ids already reached by bid opening and turns them
 * into a query condition. getAllOpenIdsSet runs the caller's filter against the src_bidopenpackage
 * and src_supplieropen entities and adds the ids to sets the caller passes in. getOpenIdsFilter
 * builds those sets, then combines them into one QFilter whose field names all start with the
 * given prefix.
 */
package kd.scm.pds.common.util;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PdsBidOpenUtils {

    /**
     * @Description 直接用开标解密过滤器过滤出projectIds，packageIds，supplierIds合集
     */
    public static void getAllOpenIdsSet(QFilter qfilters, Set<Long> projectIds, Set<Long> packageIds, Set<Long> supplierIds){
        // 获取已开标数据
        DynamicObjectCollection rows = QueryServiceHelper.query("src_bidopenpackage",
                "billid,package.id", qfilters.toArray());
        // Ids of 0 or below are skipped, so unset references never enter the sets; the caller's
        // sets are added to, not replaced.
        projectIds.addAll(rows.stream().filter(e -> e.getLong("billid") > 0).map(e -> e.getLong("billid")).collect(Collectors.toSet()));
        packageIds.addAll(rows.stream().filter(e -> e.getLong("package.id") > 0).map(e -> e.getLong("package.id")).collect(Collectors.toSet()));
        // 获取开标供应商数据
        rows = QueryServiceHelper.query("src_supplieropen", "billid,package.id,supplier.id", qfilters.toArray());
        projectIds.addAll(rows.stream().filter(e -> e.getLong("billid") > 0).map(e -> e.getLong("billid")).collect(Collectors.toSet()));
        packageIds.addAll(rows.stream().filter(e -> e.getLong("package.id") > 0).map(e -> e.getLong("package.id")).collect(Collectors.toSet()));
        supplierIds.addAll(rows.stream().filter(e -> e.getLong("supplier.id") > 0).map(e -> e.getLong("supplier.id")).collect(Collectors.toSet()));
    }
    /**
     * @Description 据解密过滤器组装已开标数据过滤器
     */
    public static QFilter getOpenIdsFilter(QFilter qfilters, String prefix) {
        Set<Long> projectIds = new HashSet<Long>(32);
        Set<Long> packageIds = new HashSet<Long>(32);
        Set<Long> supplierIds = new HashSet<Long>(32);
        // 获取已开标数据
        getAllOpenIdsSet(qfilters, projectIds, packageIds, supplierIds);

        // Null, not an empty filter, tells the caller that nothing has been opened yet.
        if(projectIds.size() == 0 && packageIds.size() == 0 && supplierIds.size() == 0) {
            return null;
        }
        // Every field is prefix plus name, so a prefix of "entry." gives
        // "entry.indextype.basetype" and "entry.project".
        QFilter openPackqfilter = new QFilter(prefix + "indextype" + '.' + "basetype", "=", "2");
        if(projectIds.size() > 0) {
            openPackqfilter.and(prefix + "project", "in", projectIds);
        }
        if(packageIds.size() > 0) {
            // A package or supplier of 0 still matches, so rows with no package or supplier are
            // not excluded by this condition.
            openPackqfilter.and(new QFilter(prefix + "package", "=", 0L).or(prefix + "package", "in", packageIds));
        }
        if(supplierIds.size() > 0) {
            openPackqfilter.and(new QFilter(prefix + "supplier", "=", 0L).or(prefix + "supplier", "in", supplierIds));
        }
        return openPackqfilter;
    }

}
